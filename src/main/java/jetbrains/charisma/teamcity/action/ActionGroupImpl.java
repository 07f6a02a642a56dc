/*
 * Applies one configured action group to a finished CI build, driven by three boolean flags on the
 * group entity. It can record the build as a value in the linked builds bundle, run a saved issue
 * search with build-time placeholders filled in, and handle the build's related issue ids. The
 * build entity each step finds is handed to the next step, so later steps reuse it. Each issue is
 * handled under a temporary server principal and an event marker: the build field is set and a
 * mapping command may run. Any failure reverts the session and is logged.
 */
package jetbrains.charisma.teamcity.action;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.customfields.complex.build.BuildsBundleImpl;
import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory;
import jetbrains.charisma.teamcity.persistence.TeamcityBadCommandDTO;
import jetbrains.charisma.teamcity.persistence.TeamcityBuild;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.buildservers.BuildsProvider;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.core.dates.DateFormats;
import jetbrains.youtrack.integration.build.CommonBuildDTO;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.VcsChangeImpl;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;

@SuppressWarnings({"UnusedDeclaration"})
public class ActionGroupImpl extends BasePersistentClassImpl {

  // Entity type name used both to register this instance in run and to look it up again in the
  // static constructor.
  private static String __ENTITY_TYPE__ = "ActionGroup";

  public ActionGroupImpl() {
    super();
  }

  // Registers this object as the shared persistent class instance for the entity type; the static
  // constructor relies on this registration.
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  // Static factory that delegates to the registered instance, so the new entity gets this entity
  // type and a to-one link to the given build processor.
  public static Entity constructor(Entity buildProcessor) {
    return DnqUtils.<ActionGroupImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(buildProcessor, __ENTITY_TYPE__);
  }

  protected Entity _constructor(Entity buildProcessor, String _entityType_) {
    final Entity self = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(self, "buildProcessor", buildProcessor);
    return self;
  }

  // Before each flush, command and query are stored trimmed; a null value stays null because trim
  // passes it through.
  @Override
  public void executeBeforeFlushTrigger(Entity self) {
    super.executeBeforeFlushTrigger(self);
    PrimitiveAssociationSemantics.set(self, "command", trim(PrimitiveAssociationSemantics.get(self, "command", String.class, null)), String.class);
    PrimitiveAssociationSemantics.set(self, "query", trim(PrimitiveAssociationSemantics.get(self, "query", String.class, null)), String.class);
  }

  // Steps run in a fixed order, and each step receives the build found so far. A build created in
  // the matching-query step is therefore reused by the related-issues step.
  public void apply(final CommonBuildDTO build, final Entity self) {
    Entity youTrackBuild = null;
    if (PrimitiveAssociationSemantics.get(self, "addEachBuild", Boolean.class, null)) {
      youTrackBuild = findOrCreateBuild(build, self);
    }
    if (PrimitiveAssociationSemantics.get(self, "processMatchingIssues", Boolean.class, null)) {
      youTrackBuild = processIssuesMatchingQuery(build, youTrackBuild, self);
    }
    if (PrimitiveAssociationSemantics.get(self, "processRelatedIssues", Boolean.class, null)) {
      processRelatedIssues(build, youTrackBuild, self);
    }
  }

  // Returns null when no build field is configured. Otherwise it finds or creates a bundle element
  // named after the build number (passed through unforbidPath). It then overwrites the assemble
  // date and CI metadata on every call, even for an existing element.
  @Nullable
  private Entity findOrCreateBuild(CommonBuildDTO buildDto, final Entity self) {
    if (EntityOperations.equals(AssociationSemantics.getToOne(self, "buildField"), null)) {
      return null;
    }
    final Entity bundle = DnqUtils.cast(AssociationSemantics.getToOne(AssociationSemantics.getToOne(self, "buildField"), "bundle"), "BuildsBundle");
    final String buildName = Constraints.unforbidPath(buildDto.number);
    final Entity build = ((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).findOrCreateElement(buildName, bundle);
    PrimitiveAssociationSemantics.set(build, "assembleDate", buildDto.start);
    TeamcityBuild b = TeamcityBuild.get(build);
    b.setServer(DnqUtils.cast(AssociationSemantics.getToOne(AssociationSemantics.getToOne(self, "buildProcessor"), "server"), "BuildServer"));
    // The numeric id becomes a string by concatenating it with an empty string.
    b.setBuildId(buildDto.id + "");
    b.setBuildTypeId(buildDto.type.id);
    b.setBuildTypeName(buildDto.type.name);
    b.setBranch(buildDto.branch);
    return build;
  }

  // The wrapper holds the build so the anonymous visitor can read a build created lazily below. If
  // the query is blank or matches nothing, the build passed in is returned unchanged.
  private Entity processIssuesMatchingQuery(final CommonBuildDTO buildDto, Entity youTrackBuild, final Entity self) {
    final Wrappers._T<Entity> _youTrackBuild = new Wrappers._T<Entity>(youTrackBuild);
    // Previous-build time is the processor's last-assembled timestamp plus 1000 ms. For example,
    // 1,700,000,000,000 becomes 1,700,000,001,000, which fills the previous-build placeholder.
    String query = transformQuery(((Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(self, "buildProcessor"), "teamcityLastBuildAssembled", null)) + 1000L, buildDto, self);
    ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(self, "buildProcessor"), "ChangesProcessor")).setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Process_resolved_issues_for_build_{0}", new Object[]{query, buildDto.number}), AssociationSemantics.getToOne(self, "buildProcessor"));
    // The progress message is set before this check, so a blank query still reports progress.
    if (isEmpty((query == null ? null : query.trim()))) {
      return _youTrackBuild.value;
    }
    Iterable<Entity> issues;
    // The search runs as the CI user, and the finally block clears the temporary principal even if
    // the search throws.
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal((Entity) ServiceLocator.getBean("teamcityUser"));
      issues = ((RequestBuilderFactory) ServiceLocator.getBean("requestBuilderFactory")).newRequestBuilder(query, AssociationSemantics.getToOne(AssociationSemantics.getToOne(self, "buildProcessor"), "project")).secure().issues();
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
    // A build is created only when at least one issue matches, and the matching ids are logged
    // space-separated.
    if (!(QueryOperations.isEmpty(issues))) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(self, "buildProcessor"), "ChangesProcessor")).logInfo("Processing issues matching query '" + query + "': " + IterableUtils.join(Sequence.fromIterable(issues).select(new ISelector<Entity, String>() {
        @Override
        public String select(Entity issue) {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
        }
      }), " "), AssociationSemantics.getToOne(self, "buildProcessor"));
      if (EntityOperations.equals(_youTrackBuild.value, null)) {
        _youTrackBuild.value = findOrCreateBuild(buildDto, self);
      }
      // The results are copied into a list before iteration. The session is flushed before each
      // issue is processed.
      Sequence.fromIterable(issues).toListSequence().visitAll(new IVisitor<Entity>() {
        @Override
        public void visit(Entity issue) {
          DnqUtils.getCurrentTransientSession().flush();
          processIssue(issue, _youTrackBuild.value, buildDto, self);
        }
      });
    }
    return _youTrackBuild.value;
  }

  // Returns an empty string for a blank query, so the caller skips searching. Otherwise every
  // occurrence of the build-time placeholder becomes the build start time. The previous-build
  // placeholder becomes prevBuildDate. Both times are converted to the application's default zone
  // and printed in parsableTimeFormat with the localizer's locale.
  private String transformQuery(final Long prevBuildDate, final CommonBuildDTO buildDto, final Entity self) {
    String query = PrimitiveAssociationSemantics.get(self, "query", String.class, null);
    if (isEmpty((query == null ? null : query.trim()))) {
      return "";
    }
    final DateTimeZone timeZone = DateTimeZone.forID(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getDefaultTimeZoneId(((Entity) ServiceLocator.getBean("applicationMetaData"))));
    return query.replace(((BuildsProvider) ServiceLocator.getBean("buildsProvider")).getBuildTimePlaceholder(), DateTimeOperations.print(DateTimeOperations.convert(buildDto.start, timeZone), DateFormats.INSTANCE.getFormatter("parsableTimeFormat"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())).replace(((BuildsProvider) ServiceLocator.getBean("buildsProvider")).getPrevBuildTimePlaceholder(), DateTimeOperations.print(DateTimeOperations.convert(prevBuildDate, timeZone), DateFormats.INSTANCE.getFormatter("parsableTimeFormat"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()));
  }

  // The progress message is set even when the build lists no related issues.
  private void processRelatedIssues(final CommonBuildDTO buildDto, Entity youTrackBuild, final Entity self) {
    ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(self, "buildProcessor"), "ChangesProcessor")).setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Process_teamcity_related_issues_for_build_{0}", new Object[]{buildDto.number}), AssociationSemantics.getToOne(self, "buildProcessor"));
    if (SetSequence.fromSet(buildDto.relatedIssues).isEmpty()) {
      return;
    }
    // Reuses the build from earlier steps when present; the result is still null if no build field
    // is configured.
    final Entity build = (EntityOperations.equals(youTrackBuild, null) ? findOrCreateBuild(buildDto, self) : youTrackBuild);
    ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(self, "buildProcessor"), "ChangesProcessor")).logInfo("Processing related issues :" + IterableUtils.join(SetSequence.fromSet(buildDto.relatedIssues), " "), AssociationSemantics.getToOne(self, "buildProcessor"));
    SetSequence.fromSet(buildDto.relatedIssues).visitAll(new IVisitor<String>() {
      @Override
      public void visit(String relatedIssueId) {
        Entity issue = IssueImpl.fromId(relatedIssueId);
        // Unknown ids and issues belonging to a different project than the processor's are
        // silently skipped.
        if ((EntityOperations.equals(issue, null)) || !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(AssociationSemantics.getToOne(self, "buildProcessor"), "project")))) {
          return;
        }
        // Pending changes are flushed before the resolved state is read.
        DnqUtils.getCurrentTransientSession().flush();
        // Only resolved issues get the build value and the mapping command.
        if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue))) {
          return;
        }
        processIssue(issue, build, buildDto, self);
      }
    });
  }

  // Stores the build in the issue's build field. For a multi-build field, the build is appended
  // unless a build with the same build type id is already present. For a single-value field, it is
  // set only when the field is empty, so an existing value is never overwritten.
  private void addOrReplaceBuild(final Entity issue, final Entity build, final Entity self) {
    final Entity buildField = AssociationSemantics.getToOne(self, "buildField");
    if (EntityOperations.equals(buildField, null)) {
      return;
    }
    final Entity prototype = AssociationSemantics.getToOne(buildField, "prototype");
    if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(buildField, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(buildField, "prototype")) == ((CustomFieldType) ServiceLocator.getBean("multiBuildFieldType"))) {
      Iterable<Entity> builds = Sequence.fromIterable(((Iterable<Object>) ((CustomFieldType) ServiceLocator.getBean("multiBuildFieldType")).getValues(issue, prototype))).select(new ISelector<Object, Entity>() {
        @Override
        public Entity select(Object it) {
          return DnqUtils.cast(it, "Build");
        }
      });
      // Example: an issue holding builds with type ids bt1 and bt2 skips a new bt1 build, while a
      // bt3 build is appended, leaving three values.
      final String buildTypeId = TeamcityBuild.get(build).getBuildTypeId();
      // a build of the same build type is already set on the issue
      if (!(QueryOperations.isEmpty(Sequence.fromIterable(builds).where(new IWhereFilter<Entity>() {
        @Override
        public boolean accept(Entity b) {
          return equalsNullSafe(TeamcityBuild.get(b).getBuildTypeId(), buildTypeId);
        }
      })))) {
        return;
      }
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, Sequence.fromIterable(QueryOperations.concat(builds, QueryOperations.singleton(build))).toListSequence(), prototype);
    } else if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getValue(issue, prototype) == null) {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(buildField, "prototype"), "CustomFieldPrototype")).setValue(issue, build, AssociationSemantics.getToOne(buildField, "prototype"));
    }
  }

  private void processIssue(final Entity issue, final Entity youtrackBuild, final CommonBuildDTO buildDto, final Entity self) {
    // The processor's taxidermy flag selects which event marker bean brackets the changes to this
    // issue.
    EventMarker marker = (PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(self, "buildProcessor"), "buildTaxidermy", Boolean.class, null) ? ((EventMarker) ServiceLocator.getBean("teamcityTaxidermyEventMarker")) : ((EventMarker) ServiceLocator.getBean("teamcityChangeEventMarker")));
    try {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal((Entity) ServiceLocator.getBean("teamcityUser"));
        // The marker is added before any change, and the outer finally removes it on both success
        // and failure.
        marker.add();
        ((ActionGroupImpl) DnqUtils.getPersistentClassInstance(self, "ActionGroup")).addOrReplaceBuild(issue, youtrackBuild, self);
        // In taxidermy mode the build field is still set, but the mapping command is skipped and
        // only logged.
        if (PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(self, "buildProcessor"), "buildTaxidermy", Boolean.class, null)) {
          ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(self, "buildProcessor"), "ChangesProcessor")).logInfo("Skipping mapping command application because running in taxidermy mode", AssociationSemantics.getToOne(self, "buildProcessor"));
        } else {
          String cmd = PrimitiveAssociationSemantics.get(self, "command", String.class, null);
          if (isNotEmpty((cmd == null ? null : cmd.trim()))) {
            // Every ${build} becomes the build number. For example, "Fixed in build ${build}" with
            // number 123 yields "Fixed in build 123".
            cmd = cmd.replace("${build}", buildDto.number);
            ICommandList commandList = ((CommandService) ServiceLocator.getBean("commandService")).parse(cmd, issue);
            commandList.execute(false);
            // Command errors do not throw. Instead, the project leader is notified with the
            // mapping and the command list, and processing continues.
            if (commandList.hasErrors()) {
              Entity recipient = AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "leader");
              Map<String, Object> data = MapSequence.fromMap(new HashMap<String, Object>());
              MapSequence.fromMap(data).put("to", recipient);
              MapSequence.fromMap(data).put("mapping", new TeamcityBadCommandDTO(AssociationSemantics.getToOne(self, "buildProcessor")));
              MapSequence.fromMap(data).put("commandList", commandList);
              VcsChangeImpl.notify("teamcityBadMappingCommand", recipient, issue, data);
            }
          }
        }
        // The flush sits inside the try, so a failure while writing changes is also reverted and
        // logged.
        DnqUtils.getCurrentTransientSession().flush();
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } catch (Exception e) {
      // Any exception reverts the whole transient session, including earlier unflushed changes.
      // The exception is logged rather than rethrown, so the caller's loop goes on to the next
      // issue.
      DnqUtils.getCurrentTransientSession().revert();
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(self, "buildProcessor"), "ChangesProcessor")).logException(e, "Failed to set Fixed in Build field or apply command from mapping", false, false, AssociationSemantics.getToOne(self, "buildProcessor"));
    } finally {
      marker.remove();
    }
  }

  // Null-safe trim: null stays null, and other strings lose leading and trailing whitespace.
  public static String trim(String str) {
    return (str == null ? null : str.trim());
  }

  // Counts only null or zero length as empty; callers trim first, so whitespace-only text also
  // counts as empty.
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

  // Two nulls are equal, a null and a non-null are unequal, and otherwise the first object's
  // equals decides.
  private static boolean equalsNullSafe(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  // Exact negation of isEmpty: true only for a non-null string with at least one character.
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

}
