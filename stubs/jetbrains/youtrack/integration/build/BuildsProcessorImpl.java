// Stand-in of the host (issue tracker): the persistent class of a builds processor (entity type
// BuildsProcessor), a changes processor that also handles builds.
package jetbrains.youtrack.integration.build;

import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;

public class BuildsProcessorImpl extends ChangesProcessorImpl {
}
