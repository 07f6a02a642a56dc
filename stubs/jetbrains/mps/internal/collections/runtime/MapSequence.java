// Stand-in of the host (issue tracker): map sequences; writes go through to the wrapped map.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MapSequence {
  /**
   * A view of the map (null reads as a new empty map).
   */
  public static <K, V> IMapSequence<K, V> fromMap(Map<K, V> map) {
    if (map instanceof IMapSequence) {
      return (IMapSequence<K, V>) map;
    }
    final Map<K, V> m = map == null ? new HashMap<K, V>() : map;
    class View extends AbstractMap<K, V> implements IMapSequence<K, V> {
      public Set<Map.Entry<K, V>> entrySet() {
        return m.entrySet();
      }

      public V put(K key, V value) {
        return m.put(key, value);
      }
    }
    return new View();
  }
}
