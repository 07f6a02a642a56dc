// Stand-in of TeamCity: a build as the REST API gives it.
package jetbrains.buildServer.server.rest.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Build {
  public long id;
  public String number;
  public String status;
  public boolean defaultBranch;
  public String branchName;
  public String startDate;
  public IssueUsages relatedIssues;
  public BuildTypeRef buildType;
}
