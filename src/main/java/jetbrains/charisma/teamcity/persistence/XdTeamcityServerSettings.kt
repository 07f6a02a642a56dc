/*
 * Declares trigger settings for a TeamCity server as an entity type, whose companion registers it
 * under the name TeamcityServerSettings.
 */
package jetbrains.charisma.teamcity.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.persistence.XdTriggerSettings
import jetbrains.youtrack.integration.persistence.XdTriggerSettingsType

class XdTeamcityServerSettings(entity: Entity) : XdTriggerSettings(entity) {
    companion object : XdTriggerSettingsType<XdTeamcityServerSettings>("TeamcityServerSettings")
}
