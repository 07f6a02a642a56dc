// Stand-in of the host (issue tracker): a list sequence of the collections runtime.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface IListSequence<T> extends List<T>, ISequence<T> {
  boolean isEmpty();

  default IListSequence<T> reversedList() {
    List<T> result = new ArrayList<T>(this);
    Collections.reverse(result);
    return ListSequence.fromList(result);
  }

  default T removeElementAt(int index) {
    return remove(index);
  }
}
