// Stand-in of the host (issue tracker): a VCS change on its way to (or read back from) a VcsChange
// entity.
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.Collections;
import jetbrains.exodus.entitystore.Entity;

public class CommonChangeDTO {
  public String id;
  public String version;
  public Long date;
  public int files;
  public String comment;
  public Entity issue;
  public Entity user;
  public Entity noUserReason;
  /** The processors the change came through. */
  public Iterable<Entity> processors;

  /** The form of a stored change. */
  public CommonChangeDTO(Entity change) {
    this(AssociationSemantics.getToOne(change, "issue"), AssociationSemantics.getToOne(change, "processor"),
        AssociationSemantics.getToOne(change, "user"), AssociationSemantics.getToOne(change, "noUserReason"), null);
    Object changeId = change.getProperty("id");
    id = changeId == null ? null : changeId.toString();
    version = PrimitiveAssociationSemantics.get(change, "version", String.class, null);
    date = PrimitiveAssociationSemantics.get(change, "date", Long.class, null);
    files = PrimitiveAssociationSemantics.get(change, "files", Integer.class, 0);
    comment = PrimitiveAssociationSemantics.get(change, "comment", String.class, null);
  }

  public CommonChangeDTO(Entity issue, Entity processor, Entity user, Entity noUserReason, String userName) {
    this.issue = issue;
    this.processors = processor == null ? Collections.<Entity>emptyList() : Collections.singletonList(processor);
    this.user = user;
    this.noUserReason = noUserReason;
  }

  /** Makes the VcsChange entity of this change on its issue. */
  public Entity createNewEntity() {
    return VcsChangeImpl.constructor(this);
  }

  /** Brings a VcsChange already stored for this change up to date; the base keeps it as it is. */
  public void appendToExistingEntity(Entity change) {
  }
}
