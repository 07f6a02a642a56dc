// Stand-in of the host (issue tracker): list sequences; writes go through to the wrapped list.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListSequence {
  /**
   * A view of the list (null reads as a new empty list).
   */
  public static <T> IListSequence<T> fromList(List<T> list) {
    if (list instanceof IListSequence) {
      return (IListSequence<T>) list;
    }
    final List<T> l = list == null ? new ArrayList<T>() : list;
    class View extends AbstractList<T> implements IListSequence<T> {
      public T get(int i) {
        return l.get(i);
      }

      public int size() {
        return l.size();
      }

      public T set(int i, T t) {
        return l.set(i, t);
      }

      public void add(int i, T t) {
        l.add(i, t);
      }

      public T remove(int i) {
        return l.remove(i);
      }
    }
    return new View();
  }

  /**
   * Adds the items to the list and returns a view of it.
   */
  @SafeVarargs
  public static <T> IListSequence<T> fromListAndArray(List<T> list, T... items) {
    Collections.addAll(list, items);
    return fromList(list);
  }
}
