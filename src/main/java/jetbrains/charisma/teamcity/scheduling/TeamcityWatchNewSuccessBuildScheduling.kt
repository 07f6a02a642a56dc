/*
 * Periodically polls TeamCity servers on a cron schedule that is read from stored settings, and
 * runs processing for each server that is currently eligible.
 */
package jetbrains.charisma.teamcity.scheduling

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.teamcity.persistence.XdTeamcityServer
import jetbrains.charisma.teamcity.persistence.XdTeamcityServerSettings
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.scheduling.LocalCronScheduling
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Service

@Service
@LocalScoped
class TeamcityWatchNewSuccessBuildScheduling : LocalCronScheduling() {

    /**
     * The settings entity is read inside a transient-store transaction, so the schedule reflects
     * the cron expression stored at the moment of the call.
     */
    override fun getCron(): String {
        return DnqUtils.getTransientStore().transactional {
            XdTeamcityServerSettings.get().cronExpression
        }
    }

    /**
     * A server is processed only if it is enabled and nextFetchAllowed is true; any other server
     * is skipped until a later run.
     */
    override fun execute() = XdTeamcityServer.all().asSequence().filter {
        server -> server.enabled && server.nextFetchAllowed
    }.forEach {
        server -> server.process()
    }
}
