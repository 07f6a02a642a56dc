// Stand-in of the host (issue tracker): a build reported by a build server.
package jetbrains.youtrack.integration.build;

import java.util.Set;

public class CommonBuildDTO {
  public long id;
  public String number;
  public boolean defaultBranch;
  public String branch;
  /** Start time, milliseconds. */
  public Long start;
  public BuildStatus status;
  /** Ids of the issues the server relates to the build. */
  public Set<String> relatedIssues;
  public BuildType type;
}
