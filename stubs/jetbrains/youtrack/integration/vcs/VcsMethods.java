// Stand-in of the host (issue tracker): a user profile's setting for notifications about VCS
// changes (property cccNotificationsEnabled, unset = off).
package jetbrains.youtrack.integration.vcs;

import jetbrains.exodus.entitystore.Entity;

public class VcsMethods {
  public static boolean isCCCNotificationsEnabled(Entity profile) {
    return profile != null && Boolean.TRUE.equals(profile.getProperty("cccNotificationsEnabled"));
  }

  public static void setCCCNotificationsEnabled(Entity profile, boolean value) {
    if (profile != null) {
      profile.setProperty("cccNotificationsEnabled", value);
    }
  }
}
