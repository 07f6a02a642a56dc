/*
 * Serves the single TeamCity trigger settings object at admin/integrations/teamcityTrigger. Its
 * value is taken from the entity of the XdTeamcityServerSettings singleton on each getValue call.
 */
package jetbrains.charisma.teamcity.gaprest

import javax.ws.rs.Path

import jetbrains.charisma.teamcity.persistence.XdTeamcityServerSettings
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.gaprest.YouTrackSingletonResource

@Path("admin/integrations/teamcityTrigger")
class TeamcityTriggerResource : YouTrackSingletonResource<TeamcityServerSettings>(TeamcityServerSettings::class) {
    override fun getValue(): TransientEntity = XdTeamcityServerSettings.get().entity as TransientEntity
}
