// Stand-in of the host (issue tracker): tuple construction.
package jetbrains.mps.baseLanguage.tuples.runtime;

public class MultiTuple {
  public static <A, B> Tuples._2<A, B> from(A a, B b) {
    return new Tuples._2<A, B>(a, b);
  }
}
