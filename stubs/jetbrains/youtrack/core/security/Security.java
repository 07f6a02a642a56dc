// Stand-in of the host (issue tracker): the users' permissions (bean "security"). A permission is
// granted to a user in the whole application or in one project; a SuperUser has every permission.
package jetbrains.youtrack.core.security;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;

public class Security {
  private final Set<List<Object>> grants = ConcurrentHashMap.newKeySet();

  public void grant(Entity user, Permission permission) {
    grants.add(Arrays.asList(user, permission, null));
  }

  public void grant(Entity user, Permission permission, Entity project) {
    grants.add(Arrays.asList(user, permission, project));
  }

  /** Granted in the application or in any project. */
  public boolean hasPermission(Entity user, Permission permission) {
    return isSuperUser(user) || grants.stream().anyMatch(g -> g.get(0) == user && g.get(1) == permission);
  }

  /** Granted in the application or in the project. */
  public boolean hasPermission(Entity user, Permission permission, Entity project) {
    return isSuperUser(user) || grants.contains(Arrays.asList(user, permission, null))
        || grants.contains(Arrays.asList(user, permission, project));
  }

  /** The projects where the user has the permission (the flag is not used). */
  public Iterable<Entity> getProjectsUnordered(Entity user, Permission permission, boolean flag) {
    return TransientEntityStore.getInstance().getAll("Project").stream()
        .filter(p -> hasPermission(user, permission, p)).collect(Collectors.toList());
  }

  /** The user "guest" (anyone not logged in), made on first use. */
  public synchronized Entity getGuest() {
    TransientEntityStore store = TransientEntityStore.getInstance();
    for (Entity user : store.getAll("User")) {
      if ("guest".equals(user.getProperty("login"))) {
        return user;
      }
    }
    Entity guest = UserImpl.addProfile(store.newEntity("User"));
    guest.setProperty("login", "guest");
    return guest;
  }

  private static boolean isSuperUser(Entity user) {
    return user != null && TransientEntityStore.getInstance().isOfType(user.getType(), "SuperUser");
  }
}
