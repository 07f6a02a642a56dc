// Stand-in of the host (issue tracker): queries over the in-memory store.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;

public class QueryOperations {
  public static Entity getFirst(Iterable<Entity> it) {
    if (it != null) {
      for (Entity e : it) {
        return e;
      }
    }
    return null;
  }

  public static Iterable<Entity> queryGetAll(String entityType) {
    return TransientEntityStore.getInstance().getAll(entityType);
  }

  public static boolean contains(Iterable<Entity> it, Entity e) {
    for (Entity x : it) {
      if (x.equals(e)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isEmpty(Iterable<?> it) {
    return it == null || !it.iterator().hasNext();
  }

  public static Iterable<Entity> concat(Iterable<Entity> a, Iterable<Entity> b) {
    List<Entity> l = new ArrayList<>();
    a.forEach(l::add);
    b.forEach(l::add);
    return l;
  }

  public static Iterable<Entity> singleton(Entity e) {
    return Collections.singletonList(e);
  }
}
