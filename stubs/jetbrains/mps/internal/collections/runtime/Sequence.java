// Stand-in of the host (issue tracker): sequences over iterables.
package jetbrains.mps.internal.collections.runtime;

import java.util.Collections;

public class Sequence {
  /**
   * A view of the iterable (null reads as empty).
   */
  public static <T> ISequence<T> fromIterable(Iterable<T> it) {
    if (it instanceof ISequence) {
      return (ISequence<T>) it;
    }
    final Iterable<T> source = it == null ? Collections.<T>emptyList() : it;
    return source::iterator;
  }
}
