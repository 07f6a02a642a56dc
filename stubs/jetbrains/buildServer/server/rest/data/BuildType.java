// Stand-in of TeamCity: a build configuration with its VCS root entries.
package jetbrains.buildServer.server.rest.data;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BuildType {
  public String name;
  public VcsRootEntries vcsRootEntries;

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class VcsRootEntries {
    public List<VcsRootEntry> vcsRootAssignments;
  }
}
