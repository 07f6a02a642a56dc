TeamCity mapping ${mapping.integrationName!} (${mapping.serverUrl!}): the command "${mapping.command!}" failed.
