// Stand-in of the host (issue tracker): the persistent class of a VCS change attached to an issue
// (entity type VcsChange): made from a change's form, applies the commands its comment gives.
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.Map;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.notifications.Outbox;

public class VcsChangeImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("VcsChange", this);
  }

  /**
   * The change on the form's issue, through its first processor. A change that a processor in
   * taxidermy (a first pass over old changes) attaches gets state 1, so its commands are not run.
   */
  public static Entity constructor(CommonChangeDTO dto) {
    Entity processor = QueryOperations.getFirst(dto.processors);
    Entity change = DnqUtils.<VcsChangeImpl>getPersistentClassInstance(null, "VcsChange")._constructor("VcsChange");
    if (dto.id != null) {
      PrimitiveAssociationSemantics.set(change, "id", Long.parseLong(dto.id), Long.class);
    }
    PrimitiveAssociationSemantics.set(change, "version", dto.version, String.class);
    PrimitiveAssociationSemantics.set(change, "date", dto.date, Long.class);
    PrimitiveAssociationSemantics.set(change, "files", dto.files, Integer.class);
    PrimitiveAssociationSemantics.set(change, "comment", dto.comment, String.class);
    boolean taxidermy = PrimitiveAssociationSemantics.get(processor, "taxidermy", Boolean.class, false);
    PrimitiveAssociationSemantics.set(change, "state", (byte) (taxidermy ? 1 : 0), Byte.class);
    DirectedAssociationSemantics.setToOne(change, "issue", dto.issue);
    DirectedAssociationSemantics.setToOne(change, "processor", processor);
    DirectedAssociationSemantics.setToOne(change, "user", dto.user);
    DirectedAssociationSemantics.setToOne(change, "noUserReason", dto.noUserReason);
    return change;
  }

  /**
   * Applies each comment line "ISSUE-ID command" that names the change's issue, as the user.
   */
  public void executeCommands(Entity user, Entity change) {
    Entity issue = AssociationSemantics.getToOne(change, "issue");
    Entity processor = AssociationSemantics.getToOne(change, "processor");
    String comment = PrimitiveAssociationSemantics.get(change, "comment", String.class, null);
    if (issue == null || comment == null) {
      return;
    }
    String issueId = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null)
        + "-" + issue.getProperty("numberInProject");
    ChangesProcessorImpl log = DnqUtils.getPersistentClassInstance(processor, "ChangesProcessor");
    PrincipalManager principalManager = (PrincipalManager) ServiceLocator.getBean("principalManager");
    for (String line : comment.split("\\R")) {
      String[] parts = line.trim().split("\\s+", 2);
      if (parts.length < 2 || !parts[0].equalsIgnoreCase(issueId)) {
        continue;
      }
      String command = parts[1];
      if (user == null) {
        log.logInfo("No user for change " + PrimitiveAssociationSemantics.get(change, "version", String.class, null) + ", command '" + command + "' for " + issueId + " not applied", processor);
        continue;
      }
      try {
        principalManager.setTemporaryServerPrincipal(user);
        ICommandList commands = ((CommandService) ServiceLocator.getBean("commandService")).parse(command, issue);
        commands.execute(false);
        log.logInfo((commands.hasErrors() ? "Failed to apply command '" : "Applied command '") + command + "' to " + issueId, processor);
      } catch (RuntimeException e) {
        log.logException(e, "Failed to apply command '" + command + "' to " + issueId, false, false, processor);
      } finally {
        principalManager.unsetTemporaryServerPrincipal();
      }
    }
  }

  /** Sends the notification case to the recipient about the issue. */
  public static void notify(String template, Entity recipient, Entity issue, Map<String, Object> data) {
    data.put("issue", issue);
    Outbox.send(template, recipient, data);
  }
}
