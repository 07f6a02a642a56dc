// Stand-in of the host (issue tracker): a constant of a persistent enum, stored as one entity.
package jetbrains.teamsys.dnq.runtime.queries;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;

public class EnumConst {
  private final String name;
  private final String entityType;

  public EnumConst(String name, String entityType, EnumConst.Container container) {
    this.name = name;
    this.entityType = entityType;
  }

  public void update(Entity entity) {
  }

  /** The constant's entity, made on first use. */
  public Entity get() {
    TransientEntityStore store = TransientEntityStore.getInstance();
    synchronized (store) {
      for (Entity e : store.getAll(entityType)) {
        if (name.equals(e.getProperty("__ENUM_CONST_NAME__"))) {
          return e;
        }
      }
      Entity e = store.newEntity(entityType);
      PrimitiveAssociationSemantics.set(e, "__ENUM_CONST_NAME__", name);
      update(e);
      return e;
    }
  }

  public interface Container {
    EnumConst[] getAll();

    EnumConst.Container[] getReferencedEnums();

    void initStaticVariables();
  }
}
