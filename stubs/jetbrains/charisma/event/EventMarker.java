// Stand-in of the host (issue tracker): marks the events (issue changes) made while it is added on
// the current thread, so that notification filters can tell them apart.
package jetbrains.charisma.event;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

public class EventMarker {
  private static final AtomicInteger lastId = new AtomicInteger();
  private static final ThreadLocal<Deque<EventMarker>> current = ThreadLocal.withInitial(ArrayDeque::new);
  private final int id = lastId.incrementAndGet();

  public int getId() {
    return id;
  }

  public void add() {
    current.get().push(this);
  }

  public void remove() {
    current.get().remove(this);
  }

  /** The id of the marker added last on this thread, or 0. */
  public static int currentId() {
    EventMarker m = current.get().peek();
    return m == null ? 0 : m.id;
  }
}
