package jetbrains.charisma.teamcity.gaprest

import jetbrains.charisma.teamcity.persistence.XdTeamcityChangesProcessingOption
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlinx.dnq.toXd

/**
 * How a mapping handles VCS changes. A request names one of the stored constants by its id.
 */
open class TeamcityChangesProcessingOption : XdDatabaseEntity() {
    override val xdEntity: XdTeamcityChangesProcessingOption
        get() = entity.toXd()

    /**
     * The constant's name, such as "ATTACH".
     */
    val name: String
        get() = XdTeamcityChangesProcessingOption.getMpsType(xdEntity).getDisplayName(entity)
}
