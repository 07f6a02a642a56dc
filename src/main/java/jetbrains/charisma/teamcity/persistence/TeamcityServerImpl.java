/*
 * Persistent-class implementation for a TeamCity server entity, supplying the build-server hooks
 * that read changes, builds, users and page links from TeamCity. doProcess tests the connection
 * first. It then hands each changes processor a function that fetches changes since the mapping's
 * last change id and turns them into change DTOs with resolved authors. getBuilds turns builds
 * since the mapping's last build id into build DTOs in the same way. Methods take the server
 * entity as an argument and reach sibling methods through the registered class instance, and every
 * getRest call asks TeamcityRest to create and check a client.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.buildServer.server.rest.data.Build;
import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.Project;
import jetbrains.buildServer.server.rest.data.User;
import jetbrains.buildServer.server.rest.data.UserRef;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.teamcity.rest.ExistingServerTest;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.integration.build.BuildServerImpl;
import jetbrains.youtrack.integration.build.CommonBuildDTO;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;
import jetbrains.youtrack.integration.vcs.VcsServerImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class TeamcityServerImpl extends BuildServerImpl {

  private static String __ENTITY_TYPE__ = "TeamcityServer";
  /**
   * Default for both timeouts on a new server entity; getMaxTimeout returns 60 instead on hosted
   * installations.
   */
  public static final int MAX_TIMEOUT = 300;
  /**
   * Read once at class load from a JVM system property; when true, isEnabled reports false for
   * every server.
   */
  public static final boolean DISABLE_TEAMCITY_INTEGRATION = Boolean.getBoolean("jetbrains.youtrack.disableTeamcityIntegration");
  protected static Log log = LogFactory.getLog(TeamcityServerImpl.class);

  /**
   * Registers this instance as the persistent class for TeamcityServer entities, which the
   * getPersistentClassInstance lookups below resolve.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // New servers start with both the socket and the read timeout at MAX_TIMEOUT (300).
    PrimitiveAssociationSemantics.set(entity, "socketTimeOut", MAX_TIMEOUT, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "readTimeOut", MAX_TIMEOUT, Integer.class);
    return entity;
  }

  protected void doProcess(final boolean async, final Iterable<Entity> cps, final Entity entity) {
    TeamcityRest.test(new ExistingServerTest(entity) {
      public void failure(final String message) {
        String m = "Error while checking connection to server " + getUrl() + ": " + message;
        // A failed connection check is logged as an error for asynchronous runs and only as a
        // warning otherwise.
        if (async) {
          if (log.isErrorEnabled()) {
            log.error(m);
          }
        } else {
          if (log.isWarnEnabled()) {
            log.warn(m);
          }
        }
      }

      public void ok(TeamcityRest rest) {
        Sequence.fromIterable(cps).visitAll(new IVisitor<Entity>() {
          public void visit(final Entity it) {
            // Each processor runs in its own try block with a session flush after it. If one
            // processor fails, the error is logged with its project name and the remaining
            // processors still run.
            try {
              ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(it, "ChangesProcessor")).process(new _FunctionTypes._return_P1_E0<Iterable<CommonChangeDTO>, Entity>() {
                public Iterable<CommonChangeDTO> invoke(final Entity cp) {
                  return ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityServer")).getChanges(cp, entity);
                }
              }, it);
              DnqUtils.getCurrentTransientSession().flush();
            } catch (Throwable e) {
              if (log.isErrorEnabled()) {
                log.error("Error while processing Teamcity integration for project [" + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "project"), "name", String.class, IssueFolderImpl.getNullName()) + "]", e);
              }
            }
          }
        });
      }
    }, entity, async);
  }

  /**
   * Reads the mapping's TeamCity project id and last change id, fetches the changes since that id
   * and reverses the returned list. It then converts each change into a DTO, resolving its author.
   */
  private Iterable<CommonChangeDTO> getChanges(final Entity changesProcessor, final Entity entity) {
    final Entity mapping = DnqUtils.cast(changesProcessor, "TeamcityBuildConfMapping");
    return ListSequence.fromList(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityServer")).getRest(entity).getChangesSince(PrimitiveAssociationSemantics.get(mapping, "teamcityProjectId", String.class, null), PrimitiveAssociationSemantics.get(mapping, "teamcityLastChangeId", Long.class, null).longValue())).reversedList().select(new ISelector<Change, CommonChangeDTO>() {
      public CommonChangeDTO select(final Change it) {
        return ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityServer")).toDto(it, mapping, entity);
      }
    }).toListSequence();
  }

  public CommonChangeDTO getChange(final Iterable<Entity> processors, final String version, final Entity entity) {
    final TeamcityRest rest = ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityServer")).getRest(entity);
    // Processors are tried in iteration order using their build type id. The first whose
    // configuration knows the version wins, and null is returned when none does.
    for (final Entity processor : processors) {
      final Entity m = DnqUtils.cast(processor, "TeamcityBuildConfMapping");
      final Change commit = rest.getChange(PrimitiveAssociationSemantics.get(m, "teamcityBuildTypeId", String.class, null), version);
      if (commit != null) {
        return ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityServer")).toDto(commit, m, entity);
      }
    }
    return null;
  }

  private CommonChangeDTO toDto(final Change commit, final Entity m, final Entity entity) {
    // The resolved user and the reason no user was found come back as a pair; the DTO is built
    // with no issue.
    final Tuples._2<Entity, Entity> u = ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityServer")).resolveUser(m, commit.username, commit.user, entity);
    return new TeamcityChangeDTO(null, u._0(), u._1(), commit, m);
  }

  /**
   * Falls through a chain of checks, each returning a null user with its own reason: no user
   * reference, no such user on TeamCity, an exception while fetching (which is logged), or a user
   * without email. Only a user with an email is matched by that address, which can still yield the
   * not-found or not-unique reason.
   */
  public Tuples._2<Entity, Entity> resolveUser(final Entity cp, final String username, final UserRef userRef, final Entity entity) {
    Entity defaultUser = DnqUtils.cast(null, "User");
    if (userRef == null) {
      return MultiTuple.<Entity,Entity>from(defaultUser, NoUserReasonImpl.TEAMCITY_NO_USER_INFO_PROVIDED.get());
    }
    User tcUser;
    try {
      tcUser = ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityServer")).getRest(entity).getUser(userRef);
      if (tcUser == null) {
        return MultiTuple.<Entity,Entity>from(defaultUser, NoUserReasonImpl.TEAMCITY_NO_USER.get());
      }
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Error while retrieveing user information from TeamCity", e);
      }
      return MultiTuple.<Entity,Entity>from(defaultUser, NoUserReasonImpl.TEAMCITY_ERROR_RETRIEVING_USER.get());
    }
    if (isEmpty(tcUser.email)) {
      return MultiTuple.<Entity,Entity>from(defaultUser, NoUserReasonImpl.TEAMCITY_NO_EMAIL_FOR_THAT_USER.get());
    }
    return ((VcsServerImpl) DnqUtils.getPersistentClassInstance(entity, "VcsServer")).resolveUser(tcUser.email, cp, NoUserReasonImpl.TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL.get(), NoUserReasonImpl.TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL.get(), entity);
  }

  public String getBuildHref(final long buildId, final Entity entity) {
    // Appends the build page path to the stored server url, so buildId 42 gives url +
    // "/viewLog.html?buildId=42".
    return PrimitiveAssociationSemantics.get(entity, "url", String.class, null) + "/viewLog.html?buildId=" + buildId;
  }

  public Iterable<CommonBuildDTO> getBuilds(final Entity buildsProcessor, final Entity entity) {
    Entity mapping = DnqUtils.cast(buildsProcessor, "TeamcityBuildConfMapping");
    // When the last-assembled time compares equal to null, the query starts one id earlier: a last
    // build id of 120 gives since 119. Otherwise it starts at 120.
    long since = (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(mapping, "teamcityLastBuildAssembled", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? PrimitiveAssociationSemantics.get(mapping, "teamcityLastBuildId", Long.class, null).longValue() - 1 : PrimitiveAssociationSemantics.get(mapping, "teamcityLastBuildId", Long.class, null).longValue());
    // Red builds are requested when the default-branch actions allow them, or when feature-branch
    // actions exist and allow them.
    boolean processRedBuilds = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(mapping, "defaultBranchActions"), "processRedBuilds", Boolean.class, null) || (!(EntityOperations.equals(AssociationSemantics.getToOne(mapping, "featureBranchActions"), null)) && PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(mapping, "featureBranchActions"), "processRedBuilds", Boolean.class, null));
    ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(mapping, "ChangesProcessor")).logInfo("Requesting builds. Params: buildTypeId=" + PrimitiveAssociationSemantics.get(mapping, "teamcityBuildTypeId", String.class, null) + ",sinceBuildId=" + since + ",successfulOnly=" + !(processRedBuilds) + ",defaultBranchOnly=" + EntityOperations.equals(AssociationSemantics.getToOne(mapping, "featureBranchActions"), null), mapping);
    // Failed builds are excluded unless processRedBuilds is set, and only the default branch is
    // queried when there are no feature-branch actions. The returned list is reversed before each
    // build is wrapped in a DTO.
    return ListSequence.fromList(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityServer")).getRest(entity).getBuildsSince(PrimitiveAssociationSemantics.get(mapping, "teamcityBuildTypeId", String.class, null), since, !(processRedBuilds), EntityOperations.equals(AssociationSemantics.getToOne(mapping, "featureBranchActions"), null))).reversedList().select(new ISelector<Build, CommonBuildDTO>() {
      public CommonBuildDTO select(final Build it) {
        return new TeamcityBuildDTO(it);
      }
    });
  }

  public String getBuildTypeHref(final String buildTypeId, final Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "url", String.class, null) + "/viewType.html?buildTypeId=" + buildTypeId;
  }

  public String getBuildTypeName(final String buildTypeId, final Entity entity) {
    // Fetches the build type from TeamCity on each call and returns only its name.
    return ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityServer")).getRest(entity).getBuildType(buildTypeId).name;
  }

  public String getProjectHref(final String projectId, final Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "url", String.class, null) + "/project.html?projectId=" + projectId;
  }

  public String getProjectName(final String projectId, final Entity entity) {
    Project p = ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityServer")).getRest(entity).getProject(projectId);
    return getFullName(p);
  }

  public boolean shouldResetClient(final Entity entity) {
    // True when any of the five connection fields (url, login, password and both timeouts) has
    // pending changes on this transient entity.
    return EntityOperations.hasChanges((TransientEntity) entity, "url") || EntityOperations.hasChanges((TransientEntity) entity, "login") || EntityOperations.hasChanges((TransientEntity) entity, "password") || EntityOperations.hasChanges((TransientEntity) entity, "socketTimeOut") || EntityOperations.hasChanges((TransientEntity) entity, "readTimeOut");
  }

  public boolean isEnabled(final Entity entity) {
    // The system property overrides the per-server enabled flag.
    return !(DISABLE_TEAMCITY_INTEGRATION) && PrimitiveAssociationSemantics.get(entity, "enabled", Boolean.class, null);
  }

  public TeamcityRest getRest(final Entity entity) {
    return TeamcityRest.createAndCheck(entity);
  }

  public static Entity constructor() {
    // Creates the entity through the registered class instance, so _constructor applies the
    // default timeouts.
    return ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity getDefault() {
    // Returns the first entity of a query over all TeamcityServer entities.
    return QueryOperations.getFirst(QueryOperations.queryGetAll("TeamcityServer"));
  }

  public static int getMaxTimeout() {
    // Hosted installations cap the timeout at 60; others use MAX_TIMEOUT (300).
    return (ConfigurationUtil.isYoutrackHosted() ? 60 : MAX_TIMEOUT);
  }

  /**
   * Prefixes ancestor names joined by " > " and stops before the top-level project. For Root > A >
   * B, starting at B yields "A > B", while a project directly under Root yields just its own name.
   */
  public static String getFullName(Project p) {
    String name = p.name;
    while ((p = p.parentProject) != null && p.parentProject != null) {
      name = p.name + " > " + name;
    }
    return name;
  }

  /**
   * Treats null and the empty string alike.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
