// Stand-in of the host (issue tracker): the store's model of associations.
package jetbrains.exodus.query.metadata;

/**
 * Only addAssociation is declared here; the Xodus interface also offers entity metadata lookups.
 */
public interface ModelMetaData {
  void addAssociation(String sourceEntity, String targetEntity, AssociationType type, String sourceName,
                      AssociationEndCardinality sourceCardinality, boolean sourceCascadeDelete, boolean sourceClearOnDelete,
                      boolean sourceTargetCascadeDelete, boolean sourceTargetClearOnDelete, String targetName,
                      AssociationEndCardinality targetCardinality, boolean targetCascadeDelete, boolean targetClearOnDelete,
                      boolean targetTargetCascadeDelete, boolean targetTargetClearOnDelete);
}
