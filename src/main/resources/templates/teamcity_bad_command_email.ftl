<#assign issueId = issue.getLink("project").getProperty("shortName") + "-" + issue.getProperty("numberInProject")?c>
Hello,

the command "${commandList}" that the TeamCity mapping ${mapping.integrationName!} applies to the issues of its
builds could not be applied to issue ${issueId}.
TeamCity server: ${mapping.serverUrl!}

Please fix the command in the mapping's settings.
