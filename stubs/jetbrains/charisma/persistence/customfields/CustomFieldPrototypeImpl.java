// Stand-in of the host (issue tracker): the persistent class of custom field prototypes; an issue
// holds a field's values in its links "field:<prototype name>".
package jetbrains.charisma.persistence.customfields;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldPrototypeImpl extends AbstractCustomFieldPrototypeImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("CustomFieldPrototype", this);
  }

  /** A list (Iterable) of values replaces the field's values; an Entity becomes its one value; null clears it. */
  public void setValue(Entity issue, Object value, Entity prototype) {
    String link = "field:" + prototype.getProperty("name");
    if (value instanceof Iterable) {
      issue.setLink(link, null);
      for (Object v : (Iterable<?>) value) {
        issue.addLink(link, (Entity) v);
      }
    } else {
      issue.setLink(link, (Entity) value);
    }
    issue.setProperty("updated", System.currentTimeMillis());
  }
}
