// Stand-in of the host (issue tracker): an entity that knows its last flushed state.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;

public interface TransientEntity extends Entity {
  boolean isRemoved();

  boolean hasChanges(String name);

  Object getOldValue(String name);
}
