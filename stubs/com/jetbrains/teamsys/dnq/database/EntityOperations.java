// Stand-in of the host (issue tracker): entity comparisons and state.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;

public class EntityOperations {
  public static boolean equals(Object a, Object b) {
    return a == b || a != null && a.equals(b);
  }

  public static boolean isRemoved(Entity e) {
    return ((TransientEntity) e).isRemoved();
  }

  public static boolean hasChanges(TransientEntity e, String property) {
    return e.hasChanges(property);
  }
}
