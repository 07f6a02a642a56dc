// Stand-in of the host (issue tracker): name constraints of entities shown in paths.
package jetbrains.charisma.persistent;

public class Constraints {
  /** A name may not hold a path separator: each '/' or '\' becomes '_'. */
  public static String unforbidPath(String s) {
    return s == null ? null : s.replace('/', '_').replace('\\', '_');
  }
}
