// Stand-in of the host (issue tracker): the associations added at run time, by source, target and name.
package jetbrains.exodus.query.metadata;

import java.util.ArrayList;
import java.util.List;

public class ModelMetaDataImpl implements ModelMetaData {
  private final List<List<String>> associations = new ArrayList<>();

  public synchronized void addAssociation(String sourceEntity, String targetEntity, AssociationType type, String sourceName,
                                          AssociationEndCardinality sourceCardinality, boolean sourceCascadeDelete, boolean sourceClearOnDelete,
                                          boolean sourceTargetCascadeDelete, boolean sourceTargetClearOnDelete, String targetName,
                                          AssociationEndCardinality targetCardinality, boolean targetCascadeDelete, boolean targetClearOnDelete,
                                          boolean targetTargetCascadeDelete, boolean targetTargetClearOnDelete) {
    associations.add(List.of(sourceEntity, targetEntity, sourceName));
  }

  public synchronized boolean hasAssociation(String sourceEntity, String targetEntity, String associationName) {
    return associations.contains(List.of(sourceEntity, targetEntity, associationName));
  }

}
