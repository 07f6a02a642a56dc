/*
 * Spring component that wraps a generic VCS change processor entity as a TeamcityChangesProcessor
 * resource; match tells whether a processor is a TeamCity one, and wrap builds the resource.
 */
package jetbrains.charisma.teamcity.gaprest

import jetbrains.charisma.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gaprest.ChangesProcessorAware
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

import org.springframework.stereotype.Component

@Component
class TeamcityChangesProcessorAware : ChangesProcessorAware {
    /**
     * True for XdTeamcityChangeProcessor and any of its subclasses.
     */
    fun match(processor: XdVcsChangeProcessor) = processor is XdTeamcityChangeProcessor

    /**
     * Does not check the processor type.
     */
    override fun wrap(processor: XdVcsChangeProcessor): TeamcityChangesProcessor =
        XodusDatabase.wrap(TeamcityChangesProcessor::class.java, processor.entity)
}
