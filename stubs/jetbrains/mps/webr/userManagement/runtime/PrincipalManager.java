// Stand-in of the host (issue tracker): the server principal a thread temporarily acts as (bean
// "principalManager").
package jetbrains.mps.webr.userManagement.runtime;

import jetbrains.exodus.entitystore.Entity;

public class PrincipalManager {
  private final ThreadLocal<Entity> temporaryServerPrincipal = new ThreadLocal<Entity>();

  public void setTemporaryServerPrincipal(Entity user) {
    temporaryServerPrincipal.set(user);
  }

  public void unsetTemporaryServerPrincipal() {
    temporaryServerPrincipal.remove();
  }

  /**
   * The current thread's temporary principal, or null.
   */
  public Entity getTemporaryServerPrincipal() {
    return temporaryServerPrincipal.get();
  }
}
