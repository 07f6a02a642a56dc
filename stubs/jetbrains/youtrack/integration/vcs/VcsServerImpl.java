// Stand-in of the host (issue tracker): the persistent class of a VCS server (entity type
// VcsServer): runs its enabled changes processors and matches change authors to users.
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.integration.misc.RestClientCache;

public abstract class VcsServerImpl extends BasePersistentClassImpl {
  private static final Set<String> processing = new HashSet<>();

  /**
   * Hands the server's enabled processors to doProcess, in the current store session or a new one.
   * The run is synchronous: the caller's thread (the scheduler's) does the work.
   */
  public void process(Entity server) {
    synchronized (processing) {
      if (!processing.add(server.toIdString())) {
        return;
      }
    }
    try {
      TransientEntityStore store = TransientEntityStore.getInstance();
      store.transactional(session -> {
        List<Entity> cps = store.getAll("ChangesProcessor").stream()
            .filter(cp -> server.equals(cp.getLink("server")) && Boolean.TRUE.equals(cp.getProperty("enabled")))
            .collect(Collectors.toList());
        doProcess(false, cps, server);
        return null;
      });
    } finally {
      synchronized (processing) {
        processing.remove(server.toIdString());
      }
    }
  }

  public static boolean isProcessing(Entity server) {
    synchronized (processing) {
      return processing.contains(server.toIdString());
    }
  }

  /** A server whose connection settings changed drops its cached REST client. */
  @Override
  public void executeBeforeFlushTrigger(Entity server) {
    if (shouldResetClient(server)) {
      ((RestClientCache) ServiceLocator.getBean("restClientCache")).remove(server);
    }
  }

  public boolean shouldResetClient(Entity server) {
    return false;
  }

  protected abstract void doProcess(boolean async, Iterable<Entity> cps, Entity server);

  /** The one user with the email; else no user, with the reason. */
  public Tuples._2<Entity, Entity> resolveUser(String email, Entity changesProcessor, Entity noUserReason, Entity notUniqueReason, Entity server) {
    List<Entity> users = TransientEntityStore.getInstance().getAll("User").stream()
        .filter(u -> email != null && email.equalsIgnoreCase((String) u.getProperty("email")))
        .collect(Collectors.toList());
    if (users.size() == 1) {
      return MultiTuple.<Entity, Entity>from(users.get(0), null);
    }
    return MultiTuple.<Entity, Entity>from(null, users.isEmpty() ? noUserReason : notUniqueReason);
  }
}
