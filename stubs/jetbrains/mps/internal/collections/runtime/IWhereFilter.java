// Stand-in of the host (issue tracker): a filter of the collections runtime.
package jetbrains.mps.internal.collections.runtime;

public interface IWhereFilter<T> {
  boolean accept(T it);
}
