/*
 * Adds only the link from these trigger settings to their persisted XdTeamcityServerSettings
 * entity, converted with toXd. Everything else is inherited from TriggerSettings.
 */
package jetbrains.charisma.teamcity.gaprest

import jetbrains.charisma.teamcity.persistence.XdTeamcityServerSettings
import jetbrains.youtrack.integration.gaprest.TriggerSettings

import kotlinx.dnq.toXd

open class TeamcityServerSettings : TriggerSettings() {
    override fun getXdEntity(): XdTeamcityServerSettings {
        return entity.toXd()
    }
}
