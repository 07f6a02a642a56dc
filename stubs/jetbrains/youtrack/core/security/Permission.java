// Stand-in of the host (issue tracker): permissions, granted in the whole application or in a project.
package jetbrains.youtrack.core.security;

public enum Permission {
  ADMIN_READ_APP, ADMIN_UPDATE_APP, READ_PROJECT, UPDATE_PROJECT
}
