// Stand-in of the host (issue tracker): the associations added at run time, by source, target and
// name; a second one of the same is refused.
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
    // Only the source, target and source name are kept here; the other arguments are ignored,
    // unlike Xodus, which records cardinalities and delete rules.
    List<String> association = List.of(sourceEntity, targetEntity, sourceName);
    if (associations.contains(association)) {
      throw new IllegalStateException("The association " + association + " exists already");
    }
    associations.add(association);
  }

  public synchronized boolean hasAssociation(String sourceEntity, String targetEntity, String associationName) {
    return associations.contains(List.of(sourceEntity, targetEntity, associationName));
  }
}
