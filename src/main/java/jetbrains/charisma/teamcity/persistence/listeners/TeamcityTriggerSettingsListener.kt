/*
 * Listens for updates to TeamCity server settings and reacts only when the cron expression has
 * really changed. On such a change it writes the new expression to both the security log and the
 * regular log, then asks the build-watch scheduling to reschedule. The scheduling bean is injected
 * by Spring before updates are handled.
 */
package jetbrains.charisma.teamcity.persistence.listeners

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.teamcity.persistence.XdTeamcityServerSettings
import jetbrains.charisma.teamcity.scheduling.TeamcityWatchNewSuccessBuildScheduling
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.persistent.listeners.LocalXdListener

import kotlinx.dnq.util.hasChanges

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class TeamcityTriggerSettingsListener : LocalXdListener<XdTeamcityServerSettings>() {

    @Autowired
    lateinit var teamcityWatchNewSuccessBuildScheduling: TeamcityWatchNewSuccessBuildScheduling

    override fun updatedSync(old: XdTeamcityServerSettings, current: XdTeamcityServerSettings) {
        // react only to cron expression changes
        if (old.hasChanges(XdTeamcityServerSettings::cronExpression)) {
            val oldValue = old.cronExpression
            val newValue = current.cronExpression
            // Trimmed values are compared, so a whitespace-only edit such as "0 0 * * *" to " 0 0
            // * * * " causes no logging and no reschedule.
            if (oldValue.trim() != newValue.trim()) {
                securityLogger.info { "Teamcity cron expression changed to: $newValue" }
                logger.info { "[Settings] Teamcity cron expression changed to:  $newValue" }
                teamcityWatchNewSuccessBuildScheduling.reschedule()
            }
        }
    }

    companion object : KSecurityLogging()
}
