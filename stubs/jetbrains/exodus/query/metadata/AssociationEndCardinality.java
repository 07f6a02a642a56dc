// Stand-in of the host (issue tracker): how many entities an association end holds.
package jetbrains.exodus.query.metadata;

public enum AssociationEndCardinality {
  _0_1
}
