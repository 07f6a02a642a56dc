// Stand-in of the host (issue tracker): iterable helpers of the collections runtime.
package jetbrains.mps.internal.collections.runtime;

public class IterableUtils {
  public static String join(Iterable<?> seq, String separator) {
    StringBuilder sb = new StringBuilder();
    for (Object o : seq) {
      if (sb.length() > 0) {
        sb.append(separator);
      }
      sb.append(o);
    }
    return sb.toString();
  }
}
