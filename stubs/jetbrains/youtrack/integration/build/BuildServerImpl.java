// Stand-in of the host (issue tracker): the persistent class of a build server (entity type
// BuildServer), a VCS server that also reports builds.
package jetbrains.youtrack.integration.build;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.integration.vcs.VcsServerImpl;

public abstract class BuildServerImpl extends VcsServerImpl {
  /** The builds the processor has not handled yet, oldest first. */
  public abstract Iterable<CommonBuildDTO> getBuilds(Entity buildsProcessor, Entity server);

  public abstract String getBuildTypeName(String buildTypeId, Entity server);
}
