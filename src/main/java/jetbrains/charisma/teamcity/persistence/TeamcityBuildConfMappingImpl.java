/*
 * Persistent behaviour for a TeamCity build configuration mapping: it links a project to a
 * TeamCity build type on a server, lets the inherited processor pull VCS changes, then pages
 * through new builds and applies one of two action groups to each. doProcess sets the order: names
 * are synced first, changes next, builds last. Progress is kept on the entity in
 * teamcityLastChangeId and the teamcityLastBuild properties. reset returns these to their start
 * values, and the flush trigger calls it whenever teamcityBuildTypeId changes. run must register
 * the instance before constructor can create entities.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.teamcity.action.ActionGroupImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.buildservers.BuildsProvider;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;
import jetbrains.youtrack.integration.build.BuildServerImpl;
import jetbrains.youtrack.integration.build.BuildStatus;
import jetbrains.youtrack.integration.build.BuildsProcessorImpl;
import jetbrains.youtrack.integration.build.CommonBuildDTO;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

import org.joda.time.DateTimeFieldType;

public class TeamcityBuildConfMappingImpl extends BuildsProcessorImpl {

  private static String __ENTITY_TYPE__ = "TeamcityBuildConfMapping";

  /**
   * Registers this object as the handler for the entity type; the static constructor and the
   * lookups below find it through that registration, so run has to come first.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity thiz = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(thiz, "server", TeamcityServerImpl.getDefault());
    Entity branchActions = ActionGroupImpl.constructor(thiz);
    PrimitiveAssociationSemantics.set(branchActions, "processRelatedIssues", true, Boolean.class);
    PrimitiveAssociationSemantics.set(branchActions, "query", ((BuildsProvider) ServiceLocator.getBean("buildsProvider")).getDefaultBuildMappingQuery(), String.class);
    PrimitiveAssociationSemantics.set(branchActions, "processMatchingIssues", true, Boolean.class);
    DirectedAssociationSemantics.setToOne(thiz, "defaultBranchActions", branchActions);
    branchActions = ActionGroupImpl.constructor(thiz);
    PrimitiveAssociationSemantics.set(branchActions, "processRelatedIssues", false, Boolean.class);
    PrimitiveAssociationSemantics.set(branchActions, "query", ((BuildsProvider) ServiceLocator.getBean("buildsProvider")).getDefaultBuildMappingQuery(), String.class);
    PrimitiveAssociationSemantics.set(branchActions, "processMatchingIssues", false, Boolean.class);
    DirectedAssociationSemantics.setToOne(thiz, "featureBranchActions", branchActions);
    DirectedAssociationSemantics.setToOne(thiz, "changesProcessingOption", TeamcityChangesProcessingOptionImpl.ATTACH_AND_APPLY_COMMANDS.get());
    reset(thiz);
    return thiz;
  }

  @Override
  public void executeBeforeFlushTrigger(Entity thiz) {
    super.executeBeforeFlushTrigger(thiz);
    // Rejects the flush when either action group has a build field that is not among the project's
    // fields; for a removed entity the error is raised without the entity attached to it.
    if (((!EntityOperations.equals(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(thiz, "defaultBranchActions"), "buildField"), null)) && !(QueryOperations.contains(AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(thiz, "project"), "fields"), AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(thiz, "defaultBranchActions"), "buildField")))) || ((!EntityOperations.equals(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(thiz, "featureBranchActions"), "buildField"), null)) && !(QueryOperations.contains(AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(thiz, "project"), "fields"), AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(thiz, "featureBranchActions"), "buildField"))))) {
      throw (EntityOperations.isRemoved(thiz)) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Selected_build_field_is_not_a_custom_field_of_selected_project", new Object[]{}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Selected_build_field_is_not_a_custom_field_of_selected_project", new Object[]{}), (TransientEntity) thiz));
    }
    // A changed build type id, compared with the stored old value, restarts processing from
    // scratch through reset.
    if (notEquals(PrimitiveAssociationSemantics.get(thiz, "teamcityBuildTypeId", String.class, null), PrimitiveAssociationSemantics.getOldValue((TransientEntity) thiz, "teamcityBuildTypeId", String.class, null))) {
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(thiz, "TeamcityBuildConfMapping")).reset(thiz);
    }
  }

  /**
   * Returns the mapping to its first-run state: change id -1, both taxidermy flags on, and no last
   * build (id -1, number and assembled date null).
   */
  public void reset(Entity thiz) {
    PrimitiveAssociationSemantics.set(thiz, "teamcityLastChangeId", -1, Long.class);
    PrimitiveAssociationSemantics.set(thiz, "taxidermy", true, Boolean.class);
    PrimitiveAssociationSemantics.set(thiz, "buildTaxidermy", true, Boolean.class);
    setLastBuild(null, thiz);
  }

  @Override
  protected void doProcess(final _FunctionTypes._return_P1_E0<? extends Iterable<CommonChangeDTO>, ? super Entity> changesProvider, final Entity thiz) {
    // Names are refreshed before anything else, and getLogPrefix reads them; builds are handled
    // only after the parent has processed the changes.
    syncNames(thiz);
    setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Process_VCS_changes_since_{0}", new Object[]{PrimitiveAssociationSemantics.get(thiz, "teamcityLastChangeId", Long.class, null)}), thiz);
    super.doProcess(changesProvider, thiz);
    processBuilds(thiz);
  }

  public void syncNames(Entity thiz) {
    setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Sync_project_and_build_type_names", new Object[]{}), thiz);
    // Any exception here is logged through the changes processor and swallowed, so the run goes on
    // with the names already stored.
    try {
      PrimitiveAssociationSemantics.set(thiz, "teamcityProjectName", ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(AssociationSemantics.<Entity>getToOne(thiz, "server"), "TeamcityServer"), "TeamcityServer")).getProjectName(PrimitiveAssociationSemantics.get(thiz, "teamcityProjectId", String.class, null), DnqUtils.cast(AssociationSemantics.<Entity>getToOne(thiz, "server"), "TeamcityServer")), String.class);
      PrimitiveAssociationSemantics.set(thiz, "teamcityBuildTypeName", ((BuildServerImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(AssociationSemantics.<Entity>getToOne(thiz, "server"), "BuildServer"), "BuildServer")).getBuildTypeName(PrimitiveAssociationSemantics.get(thiz, "teamcityBuildTypeId", String.class, null), DnqUtils.cast(AssociationSemantics.<Entity>getToOne(thiz, "server"), "BuildServer")), String.class);
    } catch (Exception e) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(thiz, "ChangesProcessor")).logException(e, "Failed to synchronize names", false, true, thiz);
    }
  }

  public void processBuilds(final Entity thiz) {
    // A mapping with no recorded build (id -1) may fetch at most 1000 builds in this call;
    // otherwise the budget is Integer.MAX_VALUE.
    int allowToRetrieve = PrimitiveAssociationSemantics.get(thiz, "teamcityLastBuildId", Long.class, null) == -1 ? 1000 : Integer.MAX_VALUE;
    try {
      Iterable<CommonBuildDTO> builds;
      do {
        // Checks whether the stored assembled date equals null; this decides both the filter below
        // and whether the first build is set aside.
        final boolean lastBuildDateUnknown = DateTimeOperations.compare(((Long) PrimitiveAssociationSemantics.get(thiz, "teamcityLastBuildAssembled", null)), CompareType.EQ, null, DateTimeFieldType.millisOfSecond());
        // Keeps only builds newer than the stored last build id; processBuild advances that id, so
        // each pass starts after the last build handled.
        builds = Sequence.fromIterable(((BuildServerImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(AssociationSemantics.<Entity>getToOne(thiz, "server"), "BuildServer"), "BuildServer")).getBuilds(thiz, DnqUtils.cast(AssociationSemantics.<Entity>getToOne(thiz, "server"), "BuildServer"))).where(new IWhereFilter<CommonBuildDTO>() {
          @Override
          public boolean accept(CommonBuildDTO it) {
            // With no assembled date, the filter also admits the stored id itself: a stored id of
            // 42 keeps ids 42 and up, and -1 keeps every id above -2.
            return it.id > ((lastBuildDateUnknown) ? PrimitiveAssociationSemantics.get(thiz, "teamcityLastBuildId", Long.class, null) - 1 : PrimitiveAssociationSemantics.get(thiz, "teamcityLastBuildId", Long.class, null));
          }
        }).toListSequence();
        // An empty result ends processing and clears buildTaxidermy.
        if (Sequence.fromIterable(builds).isEmpty()) {
          ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(thiz, "ChangesProcessor")).logInfo("No builds found legible for processing", thiz);
          PrimitiveAssociationSemantics.set(thiz, "buildTaxidermy", false, Boolean.class);
          return;
        }

        // The first build of the list only supplies an assembled date and is not processed; the
        // rest are processed in order.
        if (lastBuildDateUnknown) {
          List<CommonBuildDTO> list = Sequence.fromIterable(builds).toListSequence();
          PrimitiveAssociationSemantics.set(thiz, "teamcityLastBuildAssembled", ListSequence.fromList(list).removeElementAt(0).start);
          ListSequence.fromList(list).visitAll(new IVisitor<CommonBuildDTO>() {
            @Override
            public void visit(CommonBuildDTO build) {
              ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(thiz, "TeamcityBuildConfMapping")).processBuild(build, thiz);
            }
          });
        } else {
          Sequence.fromIterable(builds).visitAll(new IVisitor<CommonBuildDTO>() {
            @Override
            public void visit(CommonBuildDTO build) {
              ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(thiz, "TeamcityBuildConfMapping")).processBuild(build, thiz);
            }
          });
        }
      } while (Sequence.fromIterable(builds).count() == 100 && ((allowToRetrieve -= Sequence.fromIterable(builds).count()) > 0));
    } catch (Exception e) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(thiz, "ChangesProcessor")).logException(e, "Exception while processing builds", true, true, thiz);
    }
  }

  /**
   * Feature-branch actions apply to a build that has a branch other than the default; a build with
   * no branch, or on the default branch, uses the default group. A failed build is skipped unless
   * the chosen group allows red builds. The last build is recorded in every case, even when no
   * action exists or the build is skipped, so that build is not fetched again.
   */
  private void processBuild(CommonBuildDTO build, Entity thiz) {
    setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Process_TeamCity_build_{0}", new Object[]{build.number}), thiz);
    Entity action = (build.branch != null && !(build.defaultBranch)) ? AssociationSemantics.<Entity>getToOne(thiz, "featureBranchActions") : AssociationSemantics.<Entity>getToOne(thiz, "defaultBranchActions");
    if (EntityOperations.equals(action, null)) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(thiz, "ChangesProcessor")).logInfo("Build " + build.number + ". No action found for branch " + build.branch, thiz);
    } else {
      final String branchString = EntityOperations.equals(action, AssociationSemantics.<Entity>getToOne(thiz, "defaultBranchActions")) ? "default branch"
              : ("feature branch " + build.branch);
      if (build.status == BuildStatus.FAILED && !PrimitiveAssociationSemantics.get(action, "processRedBuilds", Boolean.class, null)) {
        ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(thiz, "ChangesProcessor")).logInfo("Build " + build.number + " assembled from " + branchString + "has 'failed' status. It will not be processed", thiz);
      } else {
        ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(thiz, "ChangesProcessor")).logInfo("Build " + build.number + ". Taking actions defined for " + branchString, thiz);
        ((ActionGroupImpl) DnqUtils.getPersistentClassInstance(action, "ActionGroup")).apply(build, action);
      }
    }
    setLastBuild(build, thiz);
  }

  @Override
  public void processChange(CommonChangeDTO c, Entity thiz) {
    if (isEqual(AssociationSemantics.<Entity>getToOne(thiz, "changesProcessingOption"), TeamcityChangesProcessingOptionImpl.DO_NOT_ATTACH.get())) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(thiz, "ChangesProcessor")).logDebug("Change " + c.version + " will be skipped due to processing rules", thiz);
    } else {
      super.processChange(c, thiz);
    }
    PrimitiveAssociationSemantics.set(thiz, "teamcityLastChangeId", DateTimeArithmetics.max(Long.parseLong(c.id), PrimitiveAssociationSemantics.get(thiz, "teamcityLastChangeId", Long.class, null)), Long.class);
  }

  /**
   * A null build clears the marker back to id -1, which processBuilds treats as a first run.
   */
  private void setLastBuild(CommonBuildDTO buildDto, Entity thiz) {
    if (buildDto != null) {
      PrimitiveAssociationSemantics.set(thiz, "teamcityLastBuildId", buildDto.id, Long.class);
      PrimitiveAssociationSemantics.set(thiz, "teamcityLastBuildNumber", buildDto.number, String.class);
      PrimitiveAssociationSemantics.set(thiz, "teamcityLastBuildAssembled", buildDto.start);
    } else {
      PrimitiveAssociationSemantics.set(thiz, "teamcityLastBuildId", -1, Long.class);
      PrimitiveAssociationSemantics.set(thiz, "teamcityLastBuildNumber", null, String.class);
      PrimitiveAssociationSemantics.set(thiz, "teamcityLastBuildAssembled", null);
    }
  }

  /**
   * Example: project PRJ, TeamCity project Web, build type Nightly with id bt7 gives "TeamCity
   * Integration [PRJ<-Web:Nightly(bt7)]: ".
   */
  protected String getLogPrefix(Entity thiz) {
    return "TeamCity Integration [" + (PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(thiz, "project"), "shortName", String.class, null) + "<-" + PrimitiveAssociationSemantics.get(thiz, "teamcityProjectName", String.class, null)) + ":" + PrimitiveAssociationSemantics.get(thiz, "teamcityBuildTypeName", String.class, null) + "(" + PrimitiveAssociationSemantics.get(thiz, "teamcityBuildTypeId", String.class, null) + ")]: ";
  }

  /**
   * Appends the modification page path to the server url; change id 55 gives the url followed by
   * /viewModification.html?modId=55&tab=vcsModificationFiles.
   */
  public String getChangeHref(CommonChangeDTO changeDto, Entity thiz) {
    return PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(thiz, "server"), "url", String.class, null) + ("/viewModification.html?modId=" + changeDto.id + "&tab=vcsModificationFiles");
  }

  public CommonChangeDTO toDto(Entity change, Entity thiz) {
    return new TeamcityChangeDTO(change);
  }

  @Override
  public boolean canAttachChanges(Entity thiz) {
    // Attaching also needs the option to differ from DO_NOT_ATTACH; a null option counts as
    // different, so it allows attaching.
    return super.canAttachChanges(thiz) && notEqualsOption(AssociationSemantics.<Entity>getToOne(thiz, "changesProcessingOption"), TeamcityChangesProcessingOptionImpl.DO_NOT_ATTACH.get());
  }

  /**
   * Looks up the instance that run registered and builds a new entity through _constructor.
   */
  public static Entity constructor() {
    return ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Loads every mapping and keeps those whose project is among the projects the current user may
   * update; that project set is built once, before filtering.
   */
  public static Iterable<Entity> getAccessible() {
    final Set<Entity> accessibleProjects = SetSequence.fromSetWithValues(new HashSet<Entity>(), ((Security) ServiceLocator.getBean("security")).getProjectsUnordered(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), Permission.UPDATE_PROJECT, false));
    return Sequence.fromIterable(QueryOperations.queryGetAll("TeamcityBuildConfMapping")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        return QueryOperations.contains(accessibleProjects, AssociationSemantics.<Entity>getToOne(it, "project"));
      }
    });
  }

  /**
   * Null-safe inequality: two nulls count as equal, and null never equals a non-null value.
   */
  private static boolean notEquals(Object a, Object b) {
    return a != null ? !a.equals(b) : a != b;
  }

  /**
   * Null-safe equality with the same null handling as notEquals.
   */
  private static boolean isEqual(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean notEqualsOption(Object a, Object b) {
    return a != null ? !a.equals(b) : a != b;
  }
}
