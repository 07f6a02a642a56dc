// Stand-in of the host (issue tracker): the base of the persistent classes, one instance per entity type.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;

public class BasePersistentClassImpl {
  protected Entity _constructor(String entityType) {
    return TransientEntityStore.getInstance().newEntity(entityType);
  }

  public void executeBeforeFlushTrigger(Entity e) {
  }

  public String getDisplayName(Entity e) {
    return e.toIdString();
  }
}
