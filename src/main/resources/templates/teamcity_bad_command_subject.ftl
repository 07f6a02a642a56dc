[TeamCity] The command "${mapping.command!}" of the ${mapping.integrationName!} mapping failed
