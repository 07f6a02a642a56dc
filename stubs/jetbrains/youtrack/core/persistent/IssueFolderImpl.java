// Stand-in of the host (issue tracker): issue folders (projects, tags, saved searches).
package jetbrains.youtrack.core.persistent;

public class IssueFolderImpl {
  /** Shown for a folder that has no name. */
  public static String getNullName() {
    return "<no name>";
  }
}
