<#assign issueId = issue.getLink("project").getProperty("shortName") + "-" + issue.getProperty("numberInProject")?c>
TeamCity mapping ${mapping.integrationName!} (${mapping.serverUrl!}): the command "${commandList}" failed on ${issueId}.
