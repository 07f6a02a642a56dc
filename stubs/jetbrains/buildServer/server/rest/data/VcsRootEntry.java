// Stand-in of TeamCity: a VCS root attached to a build configuration.
package jetbrains.buildServer.server.rest.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VcsRootEntry {
  public VcsRoot.VcsRootRef vcsRootRef;
}
