// Stand-in of the host (issue tracker): the persistent class of users; each user gets a profile.
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("User", this);
  }

  @Override
  protected Entity _constructor(String entityType) {
    return addProfile(super._constructor(entityType));
  }

  /** Links a new UserProfile to the user (links "profile" and back "user"); returns the user. */
  public static Entity addProfile(Entity user) {
    Entity profile = TransientEntityStore.getInstance().newEntity("UserProfile");
    profile.setLink("user", user);
    user.setLink("profile", profile);
    return user;
  }
}
