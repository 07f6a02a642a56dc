// Stand-in of the host (issue tracker): the kind of an association.
package jetbrains.exodus.query.metadata;

public enum AssociationType {
  Directed
}
