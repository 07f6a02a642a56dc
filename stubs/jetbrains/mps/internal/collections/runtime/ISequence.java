// Stand-in of the host (issue tracker): a sequence of the collections runtime. select, where and
// toListSequence compute their result at once into a new list.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.List;

public interface ISequence<T> extends Iterable<T> {
  default <U> ISequence<U> select(ISelector<T, U> selector) {
    List<U> result = new ArrayList<U>();
    for (T t : this) {
      result.add(selector.select(t));
    }
    return ListSequence.fromList(result);
  }

  default ISequence<T> where(IWhereFilter<T> filter) {
    List<T> result = new ArrayList<T>();
    for (T t : this) {
      if (filter.accept(t)) {
        result.add(t);
      }
    }
    return ListSequence.fromList(result);
  }

  default IListSequence<T> toListSequence() {
    List<T> result = new ArrayList<T>();
    for (T t : this) {
      result.add(t);
    }
    return ListSequence.fromList(result);
  }

  default void visitAll(IVisitor<T> visitor) {
    for (T t : this) {
      visitor.visit(t);
    }
  }

  default boolean isEmpty() {
    return !iterator().hasNext();
  }

  default int count() {
    int n = 0;
    for (T t : this) {
      n++;
    }
    return n;
  }
}
