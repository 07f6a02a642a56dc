// Stand-in of the host (issue tracker): an action on each element of a sequence.
package jetbrains.mps.internal.collections.runtime;

public interface IVisitor<T> {
  void visit(T it);
}
