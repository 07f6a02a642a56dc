// Stand-in of the host (issue tracker): set sequences; writes go through to the wrapped set.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SetSequence {
  /**
   * A view of the set (null reads as a new empty set).
   */
  public static <T> ISetSequence<T> fromSet(Set<T> set) {
    if (set instanceof ISetSequence) {
      return (ISetSequence<T>) set;
    }
    final Set<T> s = set == null ? new HashSet<T>() : set;
    class View extends AbstractSet<T> implements ISetSequence<T> {
      public Iterator<T> iterator() {
        return s.iterator();
      }

      public int size() {
        return s.size();
      }

      public boolean add(T t) {
        return s.add(t);
      }
    }
    return new View();
  }

  /**
   * Adds the values (null reads as none) to the set and returns a view of it.
   */
  public static <T> ISetSequence<T> fromSetWithValues(Set<T> set, Iterable<? extends T> values) {
    ISetSequence<T> result = fromSet(set);
    if (values != null) {
      for (T t : values) {
        result.add(t);
      }
    }
    return result;
  }
}
