// Stand-in of the host (issue tracker): why a user gets a notification.
package jetbrains.youtrack.api.notifications;

public enum NotificationReason {
  WATCHER
}
