// Stand-in of the host (issue tracker): the outcome of a build.
package jetbrains.youtrack.integration.build;

public enum BuildStatus {
  SUCCESSFUL,
  FAILED
}
