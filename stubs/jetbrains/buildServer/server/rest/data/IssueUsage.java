// Stand-in of TeamCity: an issue a build is related to.
package jetbrains.buildServer.server.rest.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueUsage {
  public Issue issue;

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Issue {
    public String id;
  }
}
