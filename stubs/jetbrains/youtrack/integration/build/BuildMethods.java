// Stand-in of the host (issue tracker): a user profile's setting for fixed-in-build notifications
// (property tcFixInBuildNotificationsEnabled, the name the plugin declares in TeamcityNotificationsKt;
// unset = off).
package jetbrains.youtrack.integration.build;

import jetbrains.exodus.entitystore.Entity;

public class BuildMethods {
  public static boolean isFixInBuildNotificationsEnabled(Entity profile) {
    return profile != null && Boolean.TRUE.equals(profile.getProperty("tcFixInBuildNotificationsEnabled"));
  }

  public static void setFixInBuildNotificationsEnabled(Entity profile, boolean value) {
    if (profile != null) {
      profile.setProperty("tcFixInBuildNotificationsEnabled", value);
    }
  }
}
