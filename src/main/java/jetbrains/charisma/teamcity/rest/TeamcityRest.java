/*
 * Reads data from a TeamCity server's REST API through a Jersey client. Each read builds a request
 * with r or _r, which adds query parameters, Basic auth and a user-agent header. get then fetches
 * the response and maps its JSON to the REST data classes, turning failures into localized logic
 * exceptions. Clients come from create, which keeps one per server entity in RestClientCache, or
 * from the static test for settings that are not stored. majorVersion and minorVersion are set
 * only by getServer, so until it runs, isNotOlderThan is false and the list methods fetch each
 * item with its own request.
 */
package jetbrains.charisma.teamcity.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import jetbrains.buildServer.server.rest.data.Build;
import jetbrains.buildServer.server.rest.data.BuildType;
import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.buildServer.server.rest.data.BuildTypes;
import jetbrains.buildServer.server.rest.data.Builds;
import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.Changes;
import jetbrains.buildServer.server.rest.data.IssueUsages;
import jetbrains.buildServer.server.rest.data.Project;
import jetbrains.buildServer.server.rest.data.Projects;
import jetbrains.buildServer.server.rest.data.Server;
import jetbrains.buildServer.server.rest.data.User;
import jetbrains.buildServer.server.rest.data.UserRef;
import jetbrains.buildServer.server.rest.data.VcsRoot;
import jetbrains.buildServer.server.rest.data.VcsRootEntry;
import jetbrains.charisma.rest.JacksonObjectMapperProvider;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.ssl.SSLContextFactory;
import jetbrains.youtrack.integration.misc.ExceptionOutputUtils;
import jetbrains.youtrack.integration.misc.RestClientCache;
import jetbrains.youtrack.integration.vcs.VcsUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.joda.time.DateTimeFieldType;

import webr.framework.controller.CentralManager;

public class TeamcityRest {

  /**
   * Upper bound, in seconds, for both timeouts. A value of 0, a negative value or anything above
   * 300 (for example 600) becomes 300, which is sent to Jersey as 300000 ms.
   */
  private static final int MAX_TIMEOUT = 300;

  protected static Log log = LogFactory.getLog(TeamcityRest.class);
  /**
   * Base target built from the trimmed server URL; every request path is appended to it.
   */
  private WebTarget wr;
  /**
   * Ready-made Authorization header value, computed once per client.
   */
  private String auth;

  /**
   * Memo of changes by id, created on first use and never cleared, so it lasts as long as this
   * client does.
   */
  private Map<Long, Change> changesCache;
  /**
   * Memo of users by id, created on first use and never cleared.
   */
  private Map<Long, User> usersCache;

  /**
   * Server version, left at 0 until getServer runs; isNotOlderThan reads these two fields.
   */
  private int majorVersion;
  private int minorVersion;

  /**
   * Timeouts are clamped, and the SSL context comes from sslContextFactory using the optional key.
   * Jackson is registered so that responses map to the data classes. For login "a" and password
   * "b", the header becomes "Basic YTpi", encoded from the platform-default bytes of "a:b".
   */
  private TeamcityRest(String teamcityUrl, String login, String password, int socketTimeOut, int readTimeOut, Entity sslKey) {
    if (socketTimeOut <= 0 || socketTimeOut > MAX_TIMEOUT) {
      socketTimeOut = MAX_TIMEOUT;
    }
    if (readTimeOut <= 0 || readTimeOut > MAX_TIMEOUT) {
      readTimeOut = MAX_TIMEOUT;
    }
    ClientBuilder builder = ClientBuilder
        .newBuilder()
        .sslContext(((SSLContextFactory) ServiceLocator.getBean("sslContextFactory")).createContext(sslKey))
        .property(ClientProperties.CONNECT_TIMEOUT, socketTimeOut * 1000)
        .property(ClientProperties.READ_TIMEOUT, readTimeOut * 1000)
        .register(JacksonObjectMapperProvider.class)
        .register(JacksonFeature.class);
    final Client c = builder.build();
    wr = c.target(teamcityUrl == null ? null : teamcityUrl.trim());
    auth = "Basic " + new String(Base64.encodeBase64((login + ":" + password).getBytes()));
  }

  /**
   * Reads the settings from a stored server entity. If socketTimeOut or readTimeOut is unset,
   * intValue throws, and create catches that.
   */
  private TeamcityRest(final Entity server) {
    this(
      PrimitiveAssociationSemantics.get(server, "url", String.class, null),
      PrimitiveAssociationSemantics.get(server, "login", String.class, null),
      PrimitiveAssociationSemantics.get(server, "password", String.class, null),
      PrimitiveAssociationSemantics.get(server, "socketTimeOut", Integer.class, null).intValue(),
      PrimitiveAssociationSemantics.get(server, "readTimeOut", Integer.class, null).intValue(),
      AssociationSemantics.getToOne(server, "sslKey")
    );
  }

  /**
   * Leaves wr and auth null, so any request built through _r fails there and is rethrown as a
   * LocalizedLogicException.
   */
  @Deprecated
  protected TeamcityRest() {
  }

  private Projects getProjects() {
    return get(r("/projects"), Projects.class);
  }

  /**
   * Turns a missing project list into an empty list, so callers can iterate over the result
   * without a null check.
   */
  public List<Project> getProjectsList() {
    final Projects projects = getProjects();
    return projects.projects == null ? new ArrayList<Project>() : projects.projects;
  }

  /**
   * The fields parameter asks for the project name plus the names of up to five ancestor projects,
   * all in one request.
   */
  public Project getProject(String projectId) {
    return get(
        r(
          "/projects/" + projectId,
          ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[][]{{"fields", "name,parentProject(name,parentProject(name,parentProject(name,parentProject(name,parentProject(name)))))"}})
        ), Project.class);
  }

  public BuildTypes getBuildTypes(String projectId) {
    return get(r("/projects/" + projectId + "/buildTypes"), BuildTypes.class);
  }

  public BuildType getBuildType(String buildTypeId) {
    return get(r("/buildTypes/" + buildTypeId), BuildType.class);
  }

  /**
   * The href sent by the server already holds the full REST path, so it goes through _r rather
   * than r.
   */
  public BuildType getBuildType(final BuildTypeRef buildTypeRef) {
    return get(_r(buildTypeRef.href), BuildType.class);
  }

  /**
   * Builds a comma-joined locator. With buildTypeId "bt1", sinceBuildId 42, successOnly true and
   * defaultBranchOnly false, it reads
   * "running:false,count:100,buildType:(id:bt1),sinceBuild:(id:42),status:SUCCESS,branch:(default:any)".
   * One call returns at most 100 finished builds. completeObject asks for the listed fields
   * inline.
   */
  public Builds getBuildsRefsSince(String buildTypeId, boolean successOnly, boolean defaultBranchOnly, long sinceBuildId, boolean completeObject) {
    final List<String> locator = new ArrayList<String>();
    locator.add("running:false");
    locator.add("count:100");
    locator.add("buildType:(id:" + buildTypeId + ")");
    if (sinceBuildId > 0) {
      locator.add("sinceBuild:(id:" + sinceBuildId + ")");
    }
    if (successOnly) {
      locator.add("status:SUCCESS");
    }
    if (!defaultBranchOnly) {
      locator.add("branch:(default:any)");
    }

    List<String[]> params = new ArrayList<String[]>();
    params.add(new String[]{"locator", IterableUtils.join(ListSequence.fromList(locator), ",")});

    if (completeObject) {
      params.add(new String[]{"fields", "build(id,number,status,startDate,finishDate,relatedIssues(issueUsage),buildType(name,id),defaultBranch,branchName)"});
    }

    return get(r("/builds", params), Builds.class);
  }

  /**
   * Looks up a change by id through the memo, so a repeated id costs no request.
   */
  public Change getChange(final long changeId) {
    return cacheChange(changeId, new _FunctionTypes._return_P0_E0<Change>() {
      public Change invoke() {
        return get(r("/changes/id:" + changeId), Change.class);
      }
    });
  }

  /**
   * Keyed by the reference's id but fetched through its href.
   */
  public Change getChange(final Change changeRef) {
    return cacheChange(changeRef.id, new _FunctionTypes._return_P0_E0<Change>() {
      public Change invoke() {
        return get(_r(changeRef.href), Change.class);
      }
    });
  }

  /**
   * Looks up the change for a revision in a build type. It returns null rather than throwing, both
   * when nothing matches and on any other error.
   */
  public Change getChange(String buildTypeId, String revisionId) {
    try {
      return get(r("/changes/buildType:(id:" + buildTypeId + "),version:" + revisionId), Change.class);
    } catch (Exception e) {
      // get wraps HTTP errors with the original exception as cause, so a 404 shows up here as a
      // NotFoundException cause and returns null without a warning.
      if (e.getCause() != null && e.getCause() instanceof NotFoundException) return null;
      if (log.isWarnEnabled()) {
        log.warn("Exception when getting a TeamCity commit " + revisionId + " in build type "+buildTypeId, e);
      }
      return null;
    }
  }

  /**
   * Uses containsKey, so a null result is also remembered, and the provider runs at most once per
   * id.
   */
  private Change cacheChange(long id, _FunctionTypes._return_P0_E0<? extends Change> provider) {
    if (changesCache == null) {
      changesCache = new HashMap<Long, Change>();
    }
    if (!changesCache.containsKey(id)) {
      changesCache.put(id, provider.invoke());
    }
    return changesCache.get(id);
  }

  /**
   * Makes one request for the build-type list, one per build type and one per VCS root entry.
   * Roots that are equal under VcsRoot.equals are kept once by the set.
   */
  public Set<VcsRoot> getVcsRoots(String projectId) {
    final Set<VcsRoot> res = new HashSet<VcsRoot>();
    BuildTypes buildTypes = getBuildTypes(projectId);
    for (BuildTypeRef btr : buildTypes.buildTypes) {
      BuildType bt = getBuildType(btr);
      for (VcsRootEntry vcsRootEntry : bt.vcsRootEntries.vcsRootAssignments) {
        res.add(getVcsRoot(vcsRootEntry.vcsRootRef));
      }
    }
    return res;
  }

  public VcsRoot getVcsRoot(final VcsRoot.VcsRootRef ref) {
    return get(_r(ref.href), VcsRoot.class);
  }

  /**
   * On servers newer than 8.1, the change fields come back in the list request itself. Otherwise
   * each listed change is fetched again through the memoizing getChange. Before getServer has run,
   * the version check is false and the slower path is taken.
   */
  public List<Change> getChangesSince(String projectId, final long sinceChange) {
    Changes changes = getChangesSince(sinceChange, 0L, projectId, null, isNotOlderThan(8, 1));
    if (changes == null) {
      return null;
    }
    if (isNotOlderThan(8, 1)) {
      return changes.changes;
    }
    return Sequence.fromIterable(changes.changes).select(new ISelector<Change, Change>() {
      public Change select(Change it) {
        return getChange(it);
      }
    }).toListSequence();
  }

  /**
   * Builds plain query parameters instead of a locator. For example, project "P", start 200 and
   * sinceChange 7 give project=P&start=200&count=100&sinceChange=7. start is the paging offset,
   * and each page holds at most 100 changes.
   */
  public Changes getChangesSince(long sinceChange, long start, String projectId, String buildTypeId, boolean completeObject) {
    List<String[]> params = new ArrayList<String[]>();
    if (projectId != null && projectId.length() > 0) {
      params.add(new String[]{"project", projectId});
    }
    if (buildTypeId != null && buildTypeId.length() > 0) {
      params.add(new String[]{"buildType", buildTypeId});
    }
    params.add(new String[]{"start", start + ""});
    params.add(new String[]{"count", "100"});
    if (sinceChange > 0) {
      params.add(new String[]{"sinceChange", sinceChange + ""});
    }
    if (completeObject) {
      params.add(new String[]{"fields", "change(id,username,version,date,comment,files,user,href)"});
    }

    return get(r("/changes", params), Changes.class);
  }

  /**
   * Same version switch as getChangesSince. On the inline path, builds are returned as listed,
   * without going through populateBuild.
   */
  public List<Build> getBuildsSince(String buildTypeId, long sinceBuildId, boolean successfulOnly, boolean defaultBranchOnly) {
    Builds builds = getBuildsRefsSince(buildTypeId, successfulOnly, defaultBranchOnly, sinceBuildId, isNotOlderThan(8, 1));
    if (builds == null) {
      return null;
    }
    if (isNotOlderThan(8, 1)) {
      return builds.builds;
    }

    return Sequence.fromIterable(builds.builds).select(new ISelector<Build, Build>() {
      public Build select(Build it) {
        return getBuild(it.id);
      }
    }).toListSequence();
  }

  /**
   * True only when b1 started strictly after b2, compared through VcsUtils date conversion at
   * millisecond precision.
   */
  public boolean newer(Build b1, Build b2) {
    return DateTimeOperations.compare(VcsUtils.toDatetime(b1.startDate), CompareType.GT, VcsUtils.toDatetime(b2.startDate), DateTimeFieldType.millisOfSecond());
  }

  public Build getBuild(long buildId) {
    return populateBuild(get(r("/builds/id:" + buildId), Build.class));
  }

  /**
   * When the build names related issues by href only, with no inline usages, that list is fetched
   * with one more request and replaces the field.
   */
  private Build populateBuild(Build b) {
    if ((b.relatedIssues != null) && (b.relatedIssues.issueUsage == null || b.relatedIssues.issueUsage.isEmpty()) && isNotEmpty(b.relatedIssues.href)) {
      b.relatedIssues = get(_r(b.relatedIssues.href), IssueUsages.class);
    }
    return b;
  }

  public User getUser(UserRef userRef) {
    return cacheUser(userRef.id);
  }

  /**
   * Unlike cacheChange, a null result is not remembered, so the same id would be requested again.
   */
  private User cacheUser(long id) {
    if (usersCache == null) {
      usersCache = new HashMap<Long, User>();
    }
    User user = usersCache.get(id);
    if (user == null) {
      user = get(r("/users/id:" + id), User.class);
      usersCache.put(id, user);
    }
    return user;
  }

  /**
   * Paths given to r are relative to the REST root. r adds "/app/rest", while _r takes
   * server-supplied hrefs as they are.
   */
  private Invocation.Builder r(final String path) {
    return r(path, null);
  }

  private Invocation.Builder r(final String path, final List<String[]> params) {
    return _r("/app/rest" + path, params);
  }

  /**
   * Has a side effect: it records the server version that isNotOlderThan compares against.
   */
  public Server getServer() {
    final Server server = get(r("/server"), Server.class);
    this.majorVersion = server.versionMajor;
    this.minorVersion = server.versionMinor;
    return server;
  }

  /**
   * Encodes versions as major*100+minor and compares strictly. For example, 9.0 gives 900 > 801,
   * so it is newer than 8.1, while 8.1 itself gives 801 and is not. This relies on minor versions
   * staying below 100.
   */
  public boolean isNotOlderThan(int major, int minor) {
    return (this.majorVersion * 100 + this.minorVersion) > (major * 100 + minor);
  }

  public Invocation.Builder _r(final String path) {
    return _r(path, null);
  }

  /**
   * Appends the path and each name/value parameter to the base target, then adds the Authorization
   * and user-agent headers. The user-agent is built from the application name, version and build,
   * plus the configured base URL. Any failure here, such as a null base target, is logged and
   * rethrown as a LocalizedLogicException.
   */
  private Invocation.Builder _r(final String path, final List<String[]> params) {
    try {
      WebTarget _wr = wr.path(path);
      if (params != null) {
        for (String[] param : params) {
          _wr = _wr.queryParam(param[0], param[1]);
        }
      }
      return _wr.request().
                  header(HttpHeaders.AUTHORIZATION, auth).
                  header("user-agent",
                      ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() +
                          "/" +
                          ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion() +
                          " (build #" +
                          ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild() +
                          "). Base URL: " +
                          PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null));
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Error while communicating with TeamCity", e);
      }
      throw new LocalizedLogicException(ExceptionOutputUtils.createLocalizationObject(e));
    }
  }

  /**
   * An HTTP error becomes a localized message that carries the response body text. Any other
   * failure is wrapped as it is.
   */
  public <T> T get(Invocation.Builder builder, Class<T> c) {
    try {
      return builder.get(c);
    } catch (WebApplicationException e) {
      throw new LocalizedLogicException(
          new LocalizationObject("TeamcityRest.Error_while_communicating_with_TeamCity_{0}", new Object[]{readEntity(e.getResponse())}), e
      );
    } catch (Exception e) {
      throw new LocalizedLogicException(e);
    }
  }

  /**
   * Copies the error response body into a string. If the entity cannot be read as a stream, a
   * localized placeholder is returned instead. The stream is closed in every case.
   */
  private String readEntity(Response r) {
    StringWriter sw = new StringWriter();
    InputStream stream = null;
    try {
      stream = (InputStream) r.getEntity();
      IOUtils.copy(stream, sw);
      return sw.toString();
    } catch (Exception e) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityRest.Can_not_read_entity_from_TeamCity_response", new Object[0]);
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }

  /**
   * In async mode, the shared serverUnderTesting URL slot allows one test at a time. A busy slot
   * fails at once, with "already in testing" when the URL matches and "another server" otherwise.
   * The run validates the URL, calls getServer (which also sets the version) and reports ok or a
   * localized failure. In async mode, the slot is released in finally. In sync mode, everything
   * runs on the caller's thread, so a failure that throws propagates.
   */
  protected void test(final TeamcityServerTest t, final boolean async) {
    final ServerUnderTesting serverUnderTesting = (ServerUnderTesting) ServiceLocator.getBean("serverUnderTesting");
    if (async && !serverUnderTesting.getUrl().compareAndSet(null, t.getUrl())) {
      t.failure(
          eq(t.getUrl(), serverUnderTesting.getUrl().get()) ?
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityRest.Already_in_testing", new Object[0]) :
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityRest.Another_server_is_in_testing", new Object[0])
      );
      return;
    }
    final Runnable runnable = new Runnable() {
      public void run() {
        try {
          checkUrl(t.getUrl());
          getServer();
          t.ok(TeamcityRest.this);
        } catch (Exception e) {
          if (log.isDebugEnabled()) {
            log.debug("Can't connect to TeamCity Reason: ", e);
          }
          t.failure(
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
                  "TeamcityRest.Can_t_connect_to_TeamCity_{reason}", new Object[]{ExceptionOutputUtils.createLocalizationObject(e).getLocalizedMessage()}
              )
          );
        } finally {
          if (async) {
            serverUnderTesting.getUrl().set(null);
          }
        }
      }
    };
    // Async tests run on the Quartz thread executor, so the caller returns before the result is
    // reported.
    if (async) {
      ((Executor) ServiceLocator.getBean("quartzThreadExecutor")).execute(runnable);
    } else {
      runnable.run();
    }
  }


  /**
   * Returns the cached client for the entity, or null if it cannot be built; the connection is not
   * tested.
   */
  public static TeamcityRest create(Entity ts) {
    return create(ts, false);
  }

  /**
   * Returns a client that has already reached the server, or throws.
   */
  public static TeamcityRest createAndCheck(Entity ts) {
    return create(ts, true);
  }

  /**
   * RestClientCache supplies the client for the entity and calls the factory when it needs a new
   * one. A construction error is logged, then rethrown when check is set and turned into null
   * otherwise. With check, a synchronous test runs whose failure throws LogicException, so a
   * client that is returned has its version filled in.
   */
  private static TeamcityRest create(final Entity ts, final boolean check) {
    final TeamcityRest rest = (TeamcityRest) ((RestClientCache) ServiceLocator.getBean("restClientCache")).get(
        ts, new _FunctionTypes._return_P0_E0<TeamcityRest>() {
          public TeamcityRest invoke() {
            try {
              return new TeamcityRest(ts);
            } catch (Exception e) {
              if (log.isErrorEnabled()) {
                log.error("Error creating a client for TeamCity REST", e);
              }
              if (check) {
                throw new LocalizedLogicException(ExceptionOutputUtils.createLocalizationObject(e));
              }
              return null;
            }
          }
        });
    if (rest == null) {
      return null;
    }
    if (check) {
      rest.test(
          new ExistingServerTest(ts) {
            public void failure(String message) {
              throw new LogicException(message);
            }
          }, false);
    }
    return rest;
  }


  /**
   * Tests settings that may not be saved: it builds a fresh client from t without going through
   * the cache, then runs the asynchronous test.
   */
  public static void test(TeamcityServerTest t) {
    // a transient session opened here is committed on success and aborted otherwise
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession();
    boolean wasException = true;
    try {
      // checkUrlAndCredentials reports its own failure to t, so nothing more is done when it
      // returns false.
      if (checkUrlAndCredentials(t)) {
        final TeamcityRest rest;
        try {
          rest = new TeamcityRest(t.getUrl(), t.getLogin(), t.getPassword(), t.getSocketTimeout(), t.getReadTimeout(), t.getSslKey());
        } catch (Exception e) {
          t.failure(ExceptionOutputUtils.createLocalizationObject(e).getLocalizedMessage());
          // This return skips the wasException=false step, so a session opened by this call is
          // aborted rather than committed.
          return;
        }
        rest.test(t, true);
      }
      wasException = false;
    } finally {
      if (ownSession && transientSession.isOpened()) {
        if (wasException) {
          transientSession.abort();
        } else {
          transientSession.commit();
        }
      }
    }
  }

  /**
   * Tests a stored server through its cached client. A disabled server, or one whose client can't
   * be created, is reported as a failure without any request.
   */
  public static void test(TeamcityServerTest t, Entity ts, boolean async) {
    // A disabled server fails before the URL, the credentials or the cache are touched.
    if (!t.isEnabled()) {
      t.failure(
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityRest.Teamcity_integration_is_disabled_for_this_server", new Object[0])
      );
      return;
    }
    if (checkUrlAndCredentials(t)) {
      TeamcityRest rest = create(ts, false);
      if (rest == null) {
        t.failure(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityRest.Can_not_create_client", new Object[0]));
        return;
      }
      rest.test(t, async);
    }
  }

  /**
   * Fails when the trimmed URL is empty, so "   " is rejected. Login and password are required
   * only when there is no SSL key; with a key, both may be empty. On failure, the localized
   * message goes to t, and false is returned.
   */
  private static boolean checkUrlAndCredentials(TeamcityServerTest t) {
    String urlString = isEmptyUrl(t.getUrl()) ? null : trim(t.getUrl()).toLowerCase();
    if (urlString == null || urlString.length() == 0 ||
        (EntityOperations.equals(t.getSslKey(), null) && (isEmptyLogin(t.getLogin()) || isEmptyPassword(t.getPassword())))
    ) {
      t.failure(
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityRest.URL_and_credentials_should_be_defined", new Object[0]));
      return false;
    }
    return true;
  }

  public static URL checkUrl(String urlString) throws MalformedURLException, LocalizedLogicException {
    URL url = new URL(urlString);
    if (isEmptyHost(url.getHost())) {
      throw new LocalizedLogicException(new LocalizationObject("TeamcityRest.Host_must_be_non-empty", new Object[0]));
    }
    return url;
  }

  public static String trim(String str) {
    return str == null ? null : str.trim();
  }

  /**
   * Like the other isEmpty checks, this tests length only, so a whitespace-only string counts as
   * non-empty.
   */
  public static boolean isEmptyUrl(String str) {
    return (str == null) || (str.length() == 0);
  }

  public static boolean isEmptyLogin(String str) {
    return (str == null) || (str.length() == 0);
  }

  public static boolean isEmptyPassword(String str) {
    return (str == null) || (str.length() == 0);
  }

  public static boolean isEmptyHost(String str) {
    return (str == null) || (str.length() == 0);
  }

  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Null-safe equality: two nulls are equal, while null and a non-null value are not.
   */
  private static boolean eq(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
