/*
 * Exposes stored TeamCity servers as a REST collection over the Xodus store, mapping the
 * persistent TeamcityServerImpl to the TeamcityServer view. Reading needs project-update or
 * admin-read permission, and updating needs admin-update. A sub-path lists one server's projects
 * by querying that server live through a TeamcityRest client.
 */
package jetbrains.charisma.teamcity.gaprest

import javax.ws.rs.Path
import javax.ws.rs.PathParam

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl
import jetbrains.charisma.teamcity.rest.TeamcityRest
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.gaprest.db.find
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource

@Path("admin/integrations/teamcityServers")
class TeamCityServersResource
    : XodusRootEntitySequenceResource(gapStoreProvider, arrayOf(TeamcityServerImpl::class.java to TeamcityServer::class.java)) {

    public override fun assertAccess() {
        assertAccess(loggedInUser.hasPermission(Permission.UPDATE_PROJECT) ||
                loggedInUser.hasPermission(Permission.ADMIN_READ_APP))
    }

    public override fun assertUpdateAccess() {
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP))
    }

    // Only UPDATE_PROJECT is accepted here, so admin-read alone is refused. The server is found by
    // id, and the non-null assertion fails when nothing matches. A REST client is then built from
    // its entity and wrapped in TeamcityRestDatabase, which backs the returned project sequence.
    @Path("{id}/projects")
    fun projects(@PathParam("id") id: String): SequenceGetter<TeamcityProject> {
        assertAccess(loggedInUser.hasPermission(Permission.UPDATE_PROJECT))
        val server: TeamcityServer = find(transientEntityStore, TeamcityServer::class.java, id)!!
        val rest = TeamcityRest.create(server.entity)
        val db = TeamcityRestDatabase(rest)
        return TeamcityProjectSequenceResource(db)
    }

}
