/*
 * Maps three legacy processing-option constants to typed enum entities; each getter fetches its
 * constant with get() and wraps it on every access, so nothing is cached here.
 */
package jetbrains.charisma.teamcity.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEnumEntity

class XdTeamcityChangesProcessingOption(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdLegacyEntityType<TeamcityChangesProcessingOptionImpl, XdTeamcityChangesProcessingOption>() {
        val DO_NOT_ATTACH: XdTeamcityChangesProcessingOption
            get() = XdTeamcityChangesProcessingOption.wrap(TeamcityChangesProcessingOptionImpl.DO_NOT_ATTACH.get())
        val ATTACH: XdTeamcityChangesProcessingOption
            get() = XdTeamcityChangesProcessingOption.wrap(TeamcityChangesProcessingOptionImpl.ATTACH.get())
        val ATTACH_AND_APPLY_COMMANDS: XdTeamcityChangesProcessingOption
            get() = XdTeamcityChangesProcessingOption.wrap(
                    TeamcityChangesProcessingOptionImpl.ATTACH_AND_APPLY_COMMANDS.get()
            )
    }
}
