// Stand-in of the host (issue tracker): an entity of the in-memory store. Changes apply at once;
// the last flushed state is kept for hasChanges, getOldValue and revert.
package jetbrains.exodus.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import jetbrains.exodus.entitystore.Entity;

/**
 * Holds its properties and links in plain maps, changed at once and kept as a flushed copy until
 * the store flushes or reverts, unlike Xodus, which writes entities to its on-disk log through a
 * session.
 */
public class TransientEntityImpl implements TransientEntity {
  private final TransientEntityStore store;
  private final String type;
  private final long id;
  Map<String, Comparable> props = new HashMap<>();
  Map<String, List<Entity>> links = new HashMap<>();
  boolean removed;
  Map<String, Comparable> savedProps = new HashMap<>();
  Map<String, List<Entity>> savedLinks = new HashMap<>();
  boolean saved;
  private TransientEntityImpl current;

  TransientEntityImpl(TransientEntityStore store, String type, long id) {
    this.store = store;
    this.type = type;
    this.id = id;
  }

  public String getType() {
    return type;
  }

  public String toIdString() {
    // The id string here is the type name and a counter shared by all types, unlike Xodus, whose
    // ids are a numeric type id and a per-type local id.
    return type + "-" + id;
  }

  public Comparable getProperty(String name) {
    return props.get(name);
  }

  public void setProperty(String name, Comparable value) {
    if (Objects.equals(props.get(name), value)) {
      return;
    }
    store.changing(this);
    if (value == null) {
      props.remove(name);
    } else {
      props.put(name, value);
    }
  }

  public Entity getLink(String name) {
    List<Entity> l = links.get(name);
    return l == null || l.isEmpty() ? null : l.get(0);
  }

  public void setLink(String name, Entity target) {
    if (Objects.equals(getLink(name), target) && (target == null || links.get(name).size() == 1)) {
      return;
    }
    store.changing(this);
    links.remove(name);
    if (target != null) {
      addLink(name, target);
    }
  }

  public Iterable<Entity> getLinks(String name) {
    return Collections.unmodifiableList(new ArrayList<>(links.getOrDefault(name, Collections.emptyList())));
  }

  public void addLink(String name, Entity target) {
    List<Entity> l = links.computeIfAbsent(name, k -> new ArrayList<>());
    if (!l.contains(target)) {
      store.changing(this);
      l.add(target);
    }
  }

  public void deleteLink(String name, Entity target) {
    List<Entity> l = links.get(name);
    if (l != null && l.contains(target)) {
      store.changing(this);
      l.remove(target);
    }
  }

  public void delete() {
    store.delete(this);
  }

  public boolean isRemoved() {
    return removed;
  }

  public boolean hasChanges(String name) {
    if (current != null) {
      return current.hasChanges(name);
    }
    return !Objects.equals(props.get(name), savedProps.get(name))
        || !links.getOrDefault(name, List.of()).equals(savedLinks.getOrDefault(name, List.of()));
  }

  public Object getOldValue(String name) {
    return savedProps.containsKey(name) ? savedProps.get(name) : savedLinks.containsKey(name) ? savedLinks.get(name).get(0) : null;
  }

  /**
   * A read-only copy holding the last flushed state; hasChanges asks the live entity.
   */
  TransientEntityImpl oldView() {
    TransientEntityImpl old = new TransientEntityImpl(store, type, id);
    old.props = new HashMap<>(savedProps);
    old.links = copy(savedLinks);
    old.saved = saved;
    old.current = this;
    return old;
  }

  void save() {
    savedProps = new HashMap<>(props);
    savedLinks = copy(links);
    saved = true;
  }

  void restore() {
    props = new HashMap<>(savedProps);
    links = copy(savedLinks);
    removed = !saved;
  }

  private static Map<String, List<Entity>> copy(Map<String, List<Entity>> m) {
    Map<String, List<Entity>> c = new HashMap<>();
    m.forEach((k, v) -> {
      if (!v.isEmpty()) {
        c.put(k, new ArrayList<>(v));
      }
    });
    return c;
  }

  @Override
  public String toString() {
    return toIdString();
  }
}
