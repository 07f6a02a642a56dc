/*
 * Suppresses event notifications caused by TeamCity, per watcher, while issue-level notifications
 * are never filtered.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.event.EventMarker;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.notifications.NotificationFilter;
import jetbrains.youtrack.api.notifications.NotificationReason;
import jetbrains.youtrack.integration.build.BuildMethods;

public class TeamcityNotificationFilter implements NotificationFilter {
  public boolean reject(NotificationReason reason, Event event, Entity watcher) {
    // Since && binds tighter than ||, an event is rejected in two cases. One is when it carries
    // the change marker and the watcher's profile has fix-in-build notifications off. The other is
    // whenever it carries the taxidermy marker, whatever the profile.
    return !(BuildMethods.isFixInBuildNotificationsEnabled(AssociationSemantics.getToOne(watcher, "profile")))
        && event.getMarker() == ((EventMarker) ServiceLocator.getBean("teamcityChangeEventMarker")).getId()
        || event.getMarker() == ((EventMarker) ServiceLocator.getBean("teamcityTaxidermyEventMarker")).getId();
  }

  public boolean reject(NotificationReason reason, Entity issue, Entity watcher) {
    return false;
  }
}
