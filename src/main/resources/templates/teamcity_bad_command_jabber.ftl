<#assign issueId = issue.getLink("project").getProperty("shortName") + "-" + issue.getProperty("numberInProject")?c>
TeamCity mapping ${mapping.integrationName!} (${mapping.serverUrl!}): the command "${mapping.command!}" failed on ${issueId}.
