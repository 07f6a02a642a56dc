<#assign issueId = issue.getLink("project").getProperty("shortName") + "-" + issue.getProperty("numberInProject")?c>
[TeamCity] The command "${commandList}" of the ${mapping.integrationName!} mapping failed on ${issueId}
