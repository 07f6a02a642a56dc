// Stand-in of the host (issue tracker): the persistent class of custom field prototypes (name,
// typeName: "build" holds one build, "build[*]" many).
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AbstractCustomFieldPrototypeImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("AbstractCustomFieldPrototype", this);
  }

  /** The field type bean of the typeName: "build[*]" multiBuildFieldType, "build" singleBuildFieldType. */
  public CustomFieldType getType(Entity prototype) {
    String typeName = (String) prototype.getProperty("typeName");
    if ("build[*]".equals(typeName)) {
      return (CustomFieldType) ServiceLocator.getBean("multiBuildFieldType");
    }
    if ("build".equals(typeName)) {
      return (CustomFieldType) ServiceLocator.getBean("singleBuildFieldType");
    }
    throw new IllegalArgumentException("Unknown custom field type: " + typeName);
  }
}
