/*
 * Stores a TeamCity project and build type pairing, markers for the last build and change seen,
 * two action groups and a processing option for one processor entity. The companion's new enables
 * the processor and creates default-branch and feature-branch action groups that point back to it
 * and share the builds provider's default query. It then selects attach-and-apply-commands, resets
 * and finally runs the caller's init block. Before each flush the action groups are checked
 * against the processor's project, and a changed build type id triggers a reset. processBuilds and
 * reset pass the underlying entity to the legacy type.
 */
package jetbrains.charisma.teamcity.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.buildsProvider
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdTeamcityChangeProcessor(entity: Entity) : XdVcsChangeProcessor(entity) {
    var buildTaxidermy by xdBooleanProp()

    var teamcityProjectId by xdRequiredStringProp()
    var teamcityProjectName by xdStringProp()
    var teamcityBuildTypeId by xdRequiredStringProp()
    var teamcityBuildTypeName by xdStringProp()
    var teamcityLastBuildId by xdLongProp()
    var teamcityLastBuildNumber by xdStringProp()
    var teamcityLastBuildAssembled by xdLongProp()
    var teamcityLastChangeId by xdLongProp()

    var defaultBranchActions by xdLink1(XdActionGroup, onDelete = OnDeletePolicy.CASCADE)
    var featureBranchActions by xdLink0_1(XdActionGroup, onDelete = OnDeletePolicy.CASCADE)
    var changesProcessingOption by xdLink1(XdTeamcityChangesProcessingOption)

    /**
     * Runs the inherited flush checks first, then asserts that both action groups match this
     * processor's project; the feature-branch group may be absent, so its check is skipped when
     * null.
     */
    override fun beforeFlush() {
        super.beforeFlush()

        defaultBranchActions.assertMatchesProject(project)
        featureBranchActions?.assertMatchesProject(project)
        // Only a change to the build type id calls reset; edits to names or the stored build and
        // change markers flush without one.
        if (hasChanges(XdTeamcityChangeProcessor::teamcityBuildTypeId)) {
            reset()
        }
    }

    companion object : XdLegacyEntityType<TeamcityBuildConfMappingImpl, XdTeamcityChangeProcessor>() {
        override fun new(init: XdTeamcityChangeProcessor.() -> Unit): XdTeamcityChangeProcessor {
            // All defaults, including reset, are applied before init(this), so anything the
            // caller's block sets overrides them.
            return super.new {
                enabled = true
                val defaultActions = XdActionGroup.new()
                defaultActions.buildProcessor = this
                defaultActions.processRelatedIssues = true
                val defaultBuildMappingQuery = buildsProvider.defaultBuildMappingQuery
                defaultActions.query = defaultBuildMappingQuery
                defaultActions.processMatchingIssues = true
                defaultBranchActions = defaultActions
                val featureActions = XdActionGroup.new()
                featureActions.buildProcessor = this
                // The feature-branch group shares the default query but turns off both related and
                // matching issue processing.
                featureActions.processRelatedIssues = false
                featureActions.query = defaultBuildMappingQuery
                featureActions.processMatchingIssues = false
                featureBranchActions = featureActions
                changesProcessingOption = XdTeamcityChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS
                reset()
                init(this)
            }
        }
    }

    fun processBuilds() {
        mpsType.processBuilds(entity)
    }

    fun reset() {
        mpsType.reset(entity)
    }
}
