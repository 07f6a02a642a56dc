// Stand-in of the host (issue tracker): the registry of persistent classes and the store's sessions.
package jetbrains.teamsys.dnq.runtime.util;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;

public class DnqUtils {
  private static final Map<String, Object> instances = new ConcurrentHashMap<>();

  static {
    // each changed entity's persistent class checks it before a flush
    getTransientStore().beforeFlush.add(e -> {
      Object p = getPersistentClassInstance(e, e.getType());
      if (p instanceof BasePersistentClassImpl) {
        ((BasePersistentClassImpl) p).executeBeforeFlushTrigger(e);
      }
    });
  }

  /**
   * Registers the instance for the type; the supertypes of the type follow the instance's class
   * hierarchy (XImpl extends YImpl: type X's supertype is Y).
   */
  public static void setPersistentClassInstance(String entityType, Object instance) {
    instances.put(entityType, instance);
    String type = entityType;
    for (Class<?> c = instance.getClass().getSuperclass(); c != BasePersistentClassImpl.class && c != Object.class; c = c.getSuperclass()) {
      String supertype = c.getSimpleName().replaceAll("Impl$", "");
      getTransientStore().setSupertype(type, supertype);
      type = supertype;
    }
  }

  /** The instance registered for the entity's own type (or its nearest supertype), else for the type. */
  @SuppressWarnings("unchecked")
  public static <T> T getPersistentClassInstance(Entity entity, String entityType) {
    for (String t = entity == null ? null : entity.getType(); t != null; t = getTransientStore().getSupertype(t)) {
      if (instances.containsKey(t)) {
        return (T) instances.get(t);
      }
    }
    return (T) instances.get(entityType);
  }

  /** The constants make their own entities on first use (EnumConst.get), so nothing is kept. */
  public static void setPersistentEnumContainer(String entityType, EnumConst.Container c) {
  }

  public static Entity cast(Object entity, String entityType) {
    return (Entity) entity;
  }

  public static TransientEntityStore getTransientStore() {
    return TransientEntityStore.getInstance();
  }

  public static TransientStoreSession getCurrentTransientSession() {
    return getTransientStore().getCurrentSession();
  }

  public static TransientStoreSession beginTransientSession() {
    return getTransientStore().beginSession();
  }
}
