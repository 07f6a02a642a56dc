// Stand-in of the host (issue tracker): a user profile's setting for notifications about VCS
// changes (property tcCCCNotificationsEnabled, the name the plugin declares in TeamcityNotificationsKt;
// unset = off).
package jetbrains.youtrack.integration.vcs;

import jetbrains.exodus.entitystore.Entity;

public class VcsMethods {
  public static boolean isCCCNotificationsEnabled(Entity profile) {
    return profile != null && Boolean.TRUE.equals(profile.getProperty("tcCCCNotificationsEnabled"));
  }

  public static void setCCCNotificationsEnabled(Entity profile, boolean value) {
    if (profile != null) {
      profile.setProperty("tcCCCNotificationsEnabled", value);
    }
  }
}
