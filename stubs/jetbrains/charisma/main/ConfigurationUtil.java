// Stand-in of the host (issue tracker): how the application is installed.
package jetbrains.charisma.main;

public class ConfigurationUtil {
  /** This host runs on the user's own machine, not as a hosted service. */
  public static boolean isYoutrackHosted() {
    return false;
  }
}
