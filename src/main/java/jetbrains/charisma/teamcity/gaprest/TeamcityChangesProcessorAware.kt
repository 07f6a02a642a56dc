package jetbrains.charisma.teamcity.gaprest

import jetbrains.charisma.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gaprest.ChangesProcessorAware
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

import kotlinx.dnq.XdEntity

import org.springframework.stereotype.Component

@Component
class TeamcityChangesProcessorAware : ChangesProcessorAware {
    /**
     * True only for TeamCity processors; callers should check it before calling wrap.
     */
    fun match(processor: XdVcsChangeProcessor) = processor is XdTeamcityChangeProcessor

    /**
     * The cast assumes a DNQ entity and does not check the processor type.
     */
    override fun wrap(processor: XdVcsChangeProcessor): TeamcityChangesProcessor =
        XodusDatabase.wrap(TeamcityChangesProcessor::class.java, (processor as XdEntity).entity)
}
