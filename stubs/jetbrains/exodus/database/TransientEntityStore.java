// Stand-in of the host (issue tracker): the one in-memory entity store, with its sessions.
package jetbrains.exodus.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import jetbrains.exodus.entitystore.Entity;
import kotlin.jvm.functions.Function1;

public class TransientEntityStore {
  private static final TransientEntityStore INSTANCE = new TransientEntityStore();
  private final List<TransientEntityImpl> entities = new ArrayList<>();
  private final Map<String, String> supertypes = new HashMap<>();
  private final Set<TransientEntityImpl> changed = new LinkedHashSet<>();
  /** (source type, link name): the target goes with the source. */
  private final Set<List<String>> cascadeOnDelete = new HashSet<>();
  /** (source type, link name): the source goes with the target. */
  private final Set<List<String>> cascadeOnTargetDelete = new HashSet<>();
  private final ThreadLocal<TransientStoreSession> session = new ThreadLocal<>();
  public final List<Consumer<TransientEntity>> beforeFlush = new ArrayList<>();
  public final List<BiConsumer<TransientEntity, TransientEntity>> afterFlush = new ArrayList<>();
  private long lastId;

  public static TransientEntityStore getInstance() {
    return INSTANCE;
  }

  public synchronized void setSupertype(String type, String supertype) {
    supertypes.put(type, supertype);
  }

  public synchronized String getSupertype(String type) {
    return supertypes.get(type);
  }

  public synchronized boolean isOfType(String type, String wanted) {
    for (String t = type; t != null; t = supertypes.get(t)) {
      if (t.equals(wanted)) {
        return true;
      }
    }
    return false;
  }

  public synchronized void addCascade(String sourceType, String link, boolean onDelete, boolean onTargetDelete) {
    if (onDelete) {
      cascadeOnDelete.add(List.of(sourceType, link));
    }
    if (onTargetDelete) {
      cascadeOnTargetDelete.add(List.of(sourceType, link));
    }
  }

  public synchronized TransientEntity newEntity(String type) {
    TransientEntityImpl e = new TransientEntityImpl(this, type, ++lastId);
    entities.add(e);
    changed.add(e);
    return e;
  }

  /** The live entities of the type and its subtypes, oldest first. */
  public synchronized List<Entity> getAll(String type) {
    return entities.stream().filter(e -> !e.removed && isOfType(e.getType(), type)).collect(Collectors.toList());
  }

  public synchronized Entity getById(String id) {
    return entities.stream().filter(e -> !e.removed && e.toIdString().equals(id)).findFirst().orElse(null);
  }

  synchronized void changing(TransientEntityImpl e) {
    changed.add(e);
  }

  synchronized void delete(TransientEntityImpl e) {
    if (e.removed) {
      return;
    }
    changing(e);
    e.removed = true;
    for (List<String> rule : cascadeOnDelete) {
      if (isOfType(e.getType(), rule.get(0))) {
        e.getLinks(rule.get(1)).forEach(Entity::delete);
      }
    }
    for (TransientEntityImpl other : new ArrayList<>(entities)) {
      for (String link : new ArrayList<>(other.links.keySet())) {
        if (!other.removed && other.links.get(link).contains(e)) {
          if (cascadeOnTargetDelete.contains(List.of(other.getType(), link))) {
            other.delete();
          } else {
            other.deleteLink(link, e);
          }
        }
      }
    }
  }

  /**
   * Runs the before-flush triggers of the changed entities (and of those the triggers change),
   * then the after-flush listeners with each entity's old and current state, and keeps the new
   * state as the flushed one.
   */
  public synchronized void flush() {
    Set<TransientEntityImpl> triggered = new HashSet<>();
    List<TransientEntityImpl> todo;
    while (!(todo = changed.stream().filter(e -> !triggered.contains(e)).collect(Collectors.toList())).isEmpty()) {
      for (TransientEntityImpl e : todo) {
        triggered.add(e);
        if (!e.removed) {
          beforeFlush.forEach(t -> t.accept(e));
        }
      }
    }
    List<TransientEntityImpl> flushed = new ArrayList<>(changed);
    changed.clear();
    for (TransientEntityImpl e : flushed) {
      if (!e.removed) {
        afterFlush.forEach(l -> l.accept(e.oldView(), e));
      }
    }
    for (TransientEntityImpl e : flushed) {
      e.save();
      if (e.removed) {
        entities.remove(e);
      }
    }
  }

  /** Restores the last flushed state of every changed entity. */
  public synchronized void revert() {
    for (TransientEntityImpl e : changed) {
      e.restore();
      if (e.removed) {
        entities.remove(e);
      }
    }
    changed.clear();
  }

  public TransientStoreSession getCurrentSession() {
    TransientStoreSession s = session.get();
    return s != null && s.isOpened() ? s : null;
  }

  public TransientStoreSession beginSession() {
    TransientStoreSession s = getCurrentSession();
    if (s == null) {
      s = new TransientStoreSession(this);
      session.set(s);
    }
    return s;
  }

  /** Runs the block in the current session, or in a new one that is committed (aborted on error). */
  public <T> T transactional(Function1<? super TransientStoreSession, ? extends T> block) {
    boolean own = getCurrentSession() == null;
    TransientStoreSession s = beginSession();
    try {
      T result = block.invoke(s);
      if (own) {
        s.commit();
      }
      return result;
    } catch (RuntimeException | Error e) {
      if (own) {
        s.abort();
      }
      throw e;
    }
  }
}
