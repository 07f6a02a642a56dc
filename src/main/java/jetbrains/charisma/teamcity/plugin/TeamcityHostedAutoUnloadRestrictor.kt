/*
 * Allows a hosted instance to be unloaded automatically only when no TeamCity change processor is
 * enabled; a single enabled processor makes the query non-empty and blocks unloading.
 */
package jetbrains.charisma.teamcity.plugin

import jetbrains.charisma.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.api.hosted.HostedAutoUnloadRestrictor

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty

import org.springframework.stereotype.Service

@Service
open class TeamcityHostedAutoUnloadRestrictor : HostedAutoUnloadRestrictor {
    override fun canAutoUnload(): Boolean {
        return XdTeamcityChangeProcessor.filter {
            it.enabled eq true
        }.isEmpty
    }
}
