/*
 * Wraps a TeamCity change as the common VCS change DTO. It is rebuilt either from a stored change
 * entity or from a REST change together with the resolved user, the no-user reason and the build
 * configuration mapping. Creating a new entity writes the TeamCity change id back as a long and
 * may also run the commands found in the change.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.VcsChangeImpl;
import jetbrains.youtrack.integration.vcs.VcsUtils;

public class TeamcityChangeDTO extends CommonChangeDTO {
  private Entity mapping;

  public TeamcityChangeDTO(final Entity change) {
    super(change);
    this.id = Long.toString(PrimitiveAssociationSemantics.get(change, "id", Long.class, null).longValue());
  }

  public TeamcityChangeDTO(final Entity issue, final Entity user, final Entity noUserFoundReason, final Change change, final Entity mapping) {
    super(issue, mapping, user, noUserFoundReason, change.username);
    this.mapping = mapping;
    this.id = Long.toString(change.id);
    this.date = VcsUtils.toDatetime(change.date);
    this.version = change.displayVersion;
    // A missing file-change block and a missing file list both count as zero files.
    this.files = (change.fileChanges == null ? 0 : (change.fileChanges.files == null ? 0 : change.fileChanges.files.size()));
    // Every "${revision}" in the comment becomes the change id, so id 1234 turns "fixed in
    // ${revision}" into "fixed in 1234"; a null or empty comment becomes "".
    this.comment = (isEmpty(change.comment) ? "" : change.comment.replace("${revision}", this.id));
  }

  public
  Entity createNewEntity() {
    Entity change = VcsChangeImpl.constructor(this);
    PrimitiveAssociationSemantics.set(change, "id", Long.parseLong(this.id), Long.class);
    // Commands run only when the new change's state is 0, a mapping is present and its processing
    // option is ATTACH_AND_APPLY_COMMANDS. A DTO built from an entity has no mapping, so it always
    // takes the logging branch.
    if (0 == PrimitiveAssociationSemantics.get(change, "state", Byte.class, null).byteValue() && !(EntityOperations.equals(this.mapping, null)) && eq(AssociationSemantics.getToOne(this.mapping, "changesProcessingOption"), TeamcityChangesProcessingOptionImpl.ATTACH_AND_APPLY_COMMANDS.get())) {
      ((VcsChangeImpl) DnqUtils.getPersistentClassInstance(change, "VcsChange")).executeCommands(AssociationSemantics.getToOne(change, "user"), change);
    } else {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(this.processors), "ChangesProcessor")).logDebug("Command from change " + this.version + " will not be applied due to processing rules", QueryOperations.getFirst(this.processors));
    }
    return change;
  }

  public
  void appendToExistingEntity(final Entity change) {
    PrimitiveAssociationSemantics.set(change, "id", Long.parseLong(this.id), Long.class);
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Null-safe equality: two nulls are equal, and a null never equals a non-null.
   */
  private static boolean eq(Object a, Object b) {
    return (a != null ?
        a.equals(b) :
        a == b
    );
  }
}
