// Stand-in of the host (issue tracker): may keep a notification from a watcher.
package jetbrains.youtrack.api.notifications;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;

public interface NotificationFilter {
  boolean reject(NotificationReason reason, Event event, Entity watcher);

  boolean reject(NotificationReason reason, Entity issue, Entity watcher);
}
