// Stand-in of the host (issue tracker): the persistent class of issues; an issue's id is
// "<project shortName>-<numberInProject>".
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("Issue", this);
  }

  /** The issue with the id, or null. */
  public static Entity fromId(String issueId) {
    int dash = issueId == null ? -1 : issueId.lastIndexOf('-');
    if (dash < 1) {
      return null;
    }
    String shortName = issueId.substring(0, dash);
    String number = issueId.substring(dash + 1);
    for (Entity issue : TransientEntityStore.getInstance().getAll("Issue")) {
      Entity project = issue.getLink("project");
      if (project != null && shortName.equalsIgnoreCase((String) project.getProperty("shortName"))
          && number.equals(String.valueOf(issue.getProperty("numberInProject")))) {
        return issue;
      }
    }
    return null;
  }

  public String getId(Entity issue) {
    return issue.getLink("project").getProperty("shortName") + "-" + issue.getProperty("numberInProject");
  }

  public boolean isResolved(Entity issue) {
    return issue.getProperty("resolved") != null;
  }
}
