// Stand-in of the host (issue tracker): a mapping function of the collections runtime.
package jetbrains.mps.internal.collections.runtime;

public interface ISelector<T, U> {
  U select(T it);
}
