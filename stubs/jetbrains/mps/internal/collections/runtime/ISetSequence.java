// Stand-in of the host (issue tracker): a set sequence of the collections runtime.
package jetbrains.mps.internal.collections.runtime;

public interface ISetSequence<T> extends java.util.Set<T>, ISequence<T> {
  boolean isEmpty();

  default void addSequence(ISequence<T> seq) {
    for (T t : seq) {
      add(t);
    }
  }
}
