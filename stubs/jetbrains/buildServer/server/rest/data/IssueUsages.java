// Stand-in of TeamCity: the issues a build is related to.
package jetbrains.buildServer.server.rest.data;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueUsages {
  public List<IssueUsage> issueUsage;
  public String href;
}
