// Stand-in of the host (issue tracker): date arithmetics over instants (millis).
package jetbrains.mps.baseLanguage.dates.runtime;

public class DateTimeArithmetics {
  /**
   * The later of two instants; a null one is ignored.
   */
  public static Long max(Long a, Long b) {
    if (a == null || b == null) {
      return a == null ? b : a;
    }
    return Math.max(a, b);
  }
}
