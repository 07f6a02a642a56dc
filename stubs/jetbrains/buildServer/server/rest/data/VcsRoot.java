// Stand-in of TeamCity: a VCS root, and a reference to one.
package jetbrains.buildServer.server.rest.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VcsRoot {
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class VcsRootRef {
    public String href;
  }
}
