// Stand-in of the host (issue tracker): a kind of custom field (beans "multiBuildFieldType" and
// "singleBuildFieldType", one instance each); an issue holds the values in links "field:<name>".
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public class CustomFieldType {
  public Iterable<?> getValues(Entity issue, Entity prototype) {
    return issue.getLinks("field:" + prototype.getProperty("name"));
  }

  /** The first value, or null. */
  public Object getValue(Entity issue, Entity prototype) {
    return issue.getLink("field:" + prototype.getProperty("name"));
  }
}
