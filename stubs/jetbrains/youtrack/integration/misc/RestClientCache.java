// Stand-in of the host (issue tracker): REST clients cached per server entity (bean
// "restClientCache").
package jetbrains.youtrack.integration.misc;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class RestClientCache {
  private final Map<Entity, Object> clients = new HashMap<Entity, Object>();

  /**
   * The client cached for the key, made by the factory when there is none; a null client is not
   * cached.
   */
  @SuppressWarnings("unchecked")
  public synchronized <T> T get(Entity key, _FunctionTypes._return_P0_E0<T> factory) {
    T client = (T) clients.get(key);
    if (client == null) {
      client = factory.invoke();
      if (client != null) {
        clients.put(key, client);
      }
    }
    return client;
  }

  /**
   * Drops the key's client, e.g. when its server's connection settings change.
   */
  public synchronized void remove(Entity key) {
    clients.remove(key);
  }
}
