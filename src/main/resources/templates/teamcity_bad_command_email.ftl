Hello,

the command "${mapping.command!}" that the TeamCity mapping of project ${mapping.integrationName!} applies to its issues
could not be applied to an issue.
TeamCity server: ${mapping.serverUrl!}

Please fix the command in the mapping's settings.
