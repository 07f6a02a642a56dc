// Stand-in of the host (issue tracker): the persistent class of super users (system users that have
// every permission); type SuperUser is a User.
package jetbrains.charisma.persistence.user;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SuperUserImpl extends UserImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("SuperUser", this);
  }
}
