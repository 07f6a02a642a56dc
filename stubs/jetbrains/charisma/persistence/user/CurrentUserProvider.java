// Stand-in of the host (issue tracker): the user the current code acts as (bean "currentUser").
package jetbrains.charisma.persistence.user;

import jetbrains.charisma.persistent.PersistentKt;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class CurrentUserProvider {
  /** The thread's temporary server principal if set, else the logged-in user. */
  public Entity get() {
    Entity principal = ((PrincipalManager) ServiceLocator.getBean("principalManager")).getTemporaryServerPrincipal();
    return principal != null ? principal : PersistentKt.getLoggedInUser().getEntity();
  }
}
