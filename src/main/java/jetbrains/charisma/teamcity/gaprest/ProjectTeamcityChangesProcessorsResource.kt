/*
 * Registers a Spring component that serves project-level changes processors at the path
 * teamcityChangesProcessors. It reuses the generic changes-processors resource and supplies every
 * stored XdTeamcityChangeProcessor as its source.
 */
package jetbrains.charisma.teamcity.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluginResource
import jetbrains.charisma.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.gaprest.ProjectChangesProcessorsResource
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlinx.dnq.query.XdQuery
import org.springframework.stereotype.Component

@Component
class ProjectTeamcityChangesProcessorsResource : ProjectChangesProcessorsResource(), PluginResource<Project> {
    override val path: String = "teamcityChangesProcessors"
    override fun getChangesProcessors(): XdQuery<XdVcsChangeProcessor> {
        return XdTeamcityChangeProcessor.all()
    }
}
