/*
 * Exposes a TeamCity change processor entity as a REST resource and merges incoming updates into
 * it. updateFrom applies each part only when the incoming resource provides it: the processing
 * option link, the nested teamcity settings, and the two optional action groups. Each action group
 * is created, updated in place or deleted depending on which side is null. Both action-group
 * properties share one link delegate that keeps a back-link from each group. Invoking the
 * processor builds a REST client from its server.
 */
package jetbrains.charisma.teamcity.gaprest

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics

import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.charisma.teamcity.action.ActionGroupImpl
import jetbrains.charisma.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.charisma.teamcity.rest.TeamcityRest
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.resource.ChildEntityResourceFactory
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.integration.gaprest.ChangesProcessor

import kotlinx.dnq.toXd

import kotlin.reflect.KProperty

open class TeamcityChangesProcessor : ChangesProcessor(), () -> TeamcityRest {
    override val xdEntity: XdTeamcityChangeProcessor get() = entity.toXd()

    open val teamcity get() = Teamcity(this)
    override val server: TeamcityServer? by directed(TeamcityServer::class).filter(noopSecurityFilter())

    /**
     * Both action-group properties share the branchActions delegate below, which is given each
     * property to pick its association.
     */
    var defaultBranchActions: ActionGroup? by nullableDelegate { branchActions }
    var featureBranchActions: ActionGroup? by nullableDelegate { branchActions }
    var changesProcessingOption: TeamcityChangesProcessingOption? by directed(TeamcityChangesProcessingOption::class)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        applyLink(this, that, TeamcityChangesProcessor::changesProcessingOption)
        if (that is TeamcityChangesProcessor && that provides TeamcityChangesProcessor::teamcity) {
            if (that.teamcity provides Teamcity::lastBuild) {
                // processing task can be in idle state only
                progress.assertIdle()
                // reset changes collection when last build has been reset in DB
                if (that.teamcity.lastBuild == null) xdEntity.reset()
            }
            // Runs after the reset check, so collected changes are cleared before the new
            // lastBuild value is copied.
            teamcity.updateFrom(that.teamcity)
        }
        // Four cases: both null sets null again; only the incoming group set creates a new group
        // and fills it; both set updates the existing group in place; only the existing group set
        // deletes it.
        if (that is TeamcityChangesProcessor && that provides TeamcityChangesProcessor::defaultBranchActions) {
            val source = defaultBranchActions
            val target = that.defaultBranchActions
            if (source == null) {
                if (target == null) {
                    defaultBranchActions = null
                } else {
                    // The new group is built on this processor's entity and filled before
                    // assignment, so the setter links a complete group.
                    val created = XodusDatabase.wrap(ActionGroup::class.java, ActionGroupImpl.constructor(entity))
                    created.updateFrom(target)
                    defaultBranchActions = created
                }
            } else if (target != null) {
                source.updateFrom(target)
            } else {
                source.delete()
            }
        }
        // Same four-way merge as above, for featureBranchActions.
        if (that is TeamcityChangesProcessor && that provides TeamcityChangesProcessor::featureBranchActions) {
            val source = featureBranchActions
            val target = that.featureBranchActions
            if (source == null) {
                if (target == null) {
                    featureBranchActions = null
                } else {
                    val created = XodusDatabase.wrap(ActionGroup::class.java, ActionGroupImpl.constructor(entity))
                    created.updateFrom(target)
                    featureBranchActions = created
                }
            } else if (target != null) {
                source.updateFrom(target)
            } else {
                source.delete()
            }
        }
        // Progress is merged last, after the idle check has run if lastBuild was supplied.
        updateProgress(that)
    }

    /**
     * Throws NullPointerException when no server is linked; otherwise each call creates a new
     * client from the server's entity.
     */
    override fun invoke(): TeamcityRest = server!!.let { TeamcityRest.create(it.entity) }

    companion object {

        /**
         * Stores an action group as a to-one association on the processor's entity, using a
         * child-entity resource factory and the ChangesProcessor security filter.
         */
        val branchActions: LinkDelegate<TeamcityChangesProcessor, ActionGroup> = object : LinkDelegate<TeamcityChangesProcessor, ActionGroup>(
            LinkMetaData(null, ChildEntityResourceFactory(), ChangesProcessor.securityFilter)
        ) {
            override fun getValue(thisRef: TeamcityChangesProcessor, property: KProperty<*>): ActionGroup? =
                AssociationSemantics.getToOne(thisRef.entity, name(property))?.let {
                    XodusDatabase.wrap(ActionGroup::class.java, it)
                }

            override fun setValue(thisRef: TeamcityChangesProcessor, property: KProperty<*>, value: ActionGroup?) {
                val oldValue = getValue(thisRef, property)
                // Assigning the current group does nothing; any other value first deletes the
                // previous group, so replacing or clearing the link removes the old group entity.
                if (value != oldValue) {
                    if (oldValue != null) {
                        oldValue.delete()
                    }
                    DirectedAssociationSemantics.setToOne(thisRef.entity, name(property), value?.entity)
                    if (value != null) {
                        // back-link from the group to its owning processor
                        DirectedAssociationSemantics.setToOne(value.entity, "buildProcessor", thisRef.entity)
                    }
                }
            }
        }

    }
}
