/*
 * Copies each TeamCity change processor of a source project onto a target project during project
 * cloning. Each copy gets the source's server, visible groups, settings and TeamCity project and
 * build type. It also gets fresh copies of its action groups that point back to the new processor.
 * Build fields in those groups are remapped to the target's own custom fields, which is why custom
 * fields must be cloned first.
 */
package jetbrains.charisma.teamcity.plugin

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.charisma.teamcity.persistence.XdActionGroup
import jetbrains.charisma.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.persistent.ProjectCloneHandler
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

@Component
class TeamcityProjectCloneHandler : ProjectCloneHandler {
    override val prerequisites: ProjectCloneHandler.Prerequisites = ProjectCloneHandler.Prerequisites.CLONED_CUSTOM_FIELDS

    override fun clone(source: XdProject, target: XdProject) {
        // A source project with no processors leaves the target unchanged.
        for (sourceProcessor in XdTeamcityChangeProcessor.all().filter { it.project eq source }.toList()) {
            XdTeamcityChangeProcessor.new {
                // Copies always start disabled, whatever the source's state, so they process no
                // changes until someone enables them.
                enabled = false
                project = target
                server = sourceProcessor.server

                visibleForGroups.addAll(sourceProcessor.visibleForGroups)

                taxidermy = sourceProcessor.taxidermy
                addComments = sourceProcessor.addComments
                buildTaxidermy = sourceProcessor.buildTaxidermy
                teamcityProjectId = sourceProcessor.teamcityProjectId
                teamcityProjectName = sourceProcessor.teamcityProjectName
                teamcityBuildTypeId = sourceProcessor.teamcityBuildTypeId
                teamcityBuildTypeName = sourceProcessor.teamcityBuildTypeName

                defaultBranchActions = cloneActionGroup(sourceProcessor.defaultBranchActions, target, this)
                // Feature branch actions are optional: a null source group stays null rather than
                // becoming an empty group.
                featureBranchActions = sourceProcessor.featureBranchActions?.let {
                    cloneActionGroup(it, target, this)
                }

                changesProcessingOption = sourceProcessor.changesProcessingOption
            }
        }
    }

    /**
     * Creates a new group owned by the given processor, copying flags, command and query; the
     * source group is only read.
     */
    internal fun cloneActionGroup(group: XdActionGroup, target: XdProject, processor: XdTeamcityChangeProcessor) = XdActionGroup.new {
        buildProcessor = processor
        processRedBuilds = group.processRedBuilds
        processMatchingIssues = group.processMatchingIssues
        processRelatedIssues = group.processRelatedIssues
        addEachBuild = group.addEachBuild
        command = group.command
        query = group.query
        buildField = findCloneOf(target, group.buildField)
    }

    /**
     * Finds the target project's field with the same prototype. A null field or prototype gives
     * null. The cast fails if the target's field is missing or is not a bundle field.
     */
    private fun findCloneOf(receiver: XdProject, field: XdProjectCustomField?) =
            field?.prototype?.let { getProjectCustomField(receiver, it) as XdBundleProjectCustomField }
}
