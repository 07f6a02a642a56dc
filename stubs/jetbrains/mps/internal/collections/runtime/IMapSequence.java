// Stand-in of the host (issue tracker): a map sequence of the collections runtime.
package jetbrains.mps.internal.collections.runtime;

public interface IMapSequence<K, V> extends java.util.Map<K, V> {
}
