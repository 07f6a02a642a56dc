// Stand-in of the host (issue tracker): an event (an issue change) that notifications are about.
package jetbrains.youtrack.api.events;

import jetbrains.charisma.event.EventMarker;

public class Event {
  private final int marker = EventMarker.currentId();

  /** The id of the event marker current on the thread when the event was made (0: none). */
  public int getMarker() {
    return marker;
  }
}
