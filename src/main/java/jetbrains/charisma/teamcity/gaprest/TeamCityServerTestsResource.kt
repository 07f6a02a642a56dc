/*
 * Tests whether a TeamCity server's connection settings work and answers the POST asynchronously.
 * The caller needs admin-update permission. The handler resolves the optional SSL key and the
 * password, sets any omitted timeout to zero, and passes a NewServerTest callback object to
 * TeamcityRest.test. Both callbacks resume the suspended response with the same testData echoed
 * back as JSON, and errorMessage is set only on failure.
 */
package jetbrains.charisma.teamcity.gaprest

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.container.Suspended
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.teamcity.rest.NewServerTest
import jetbrains.charisma.teamcity.rest.TeamcityRest
import jetbrains.gap.resource.Resource
import jetbrains.mps.webr.rpc.rest.filter.runtime.TransactionalResourceFilter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.require
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind

import org.glassfish.jersey.server.ContainerRequest

@Path("admin/integrations/teamcityServerTest")
class TeamCityServerTestsResource : Resource<TeamCityServerTest> {

    @POST
    fun test(@Suspended response: AsyncResponse,
             testData: TeamCityServerTest,
             @Context request: ContainerRequest) {

        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP))

        val s = testData.server
        // The key entity is looked up only when the request supplies the field and it is non-null;
        // in every other case no key is passed to the test.
        val sslKey = if (s.provides(TeamcityServer::sslKey) && s.sslKey != null) {
            s.sslKey?.let { it.find() }
        } else null
        require(s, TeamcityServer::url)
        require(s, TeamcityServer::login)
        // The non-null assertion makes the request fail here if no password can be obtained.
        val password = getFromPojoOrFind(s, TeamcityServer::password, true)!!
        // A timeout the request leaves out becomes 0; for example, a payload without readTimeOut
        // sends 0 to the test.
        val socketTimeOut = if (s.provides(TeamcityServer::socketTimeOut)) s.socketTimeOut else 0
        val readTimeOut = if (s.provides(TeamcityServer::readTimeOut)) s.readTimeOut else 0

        val test = object : NewServerTest(s.url, sslKey?.entity, s.login, password, socketTimeOut, readTimeOut) {
            // The error text is stored on testData before replying, so the client sees it in the
            // echoed body.
            override fun failure(error: String) {
                testData.errorMessage = error
                send()
            }

            override fun ok(rest: TeamcityRest) {
                send()
            }

            fun send() {
                response.resume(Response.ok(testData).type(MediaType.APPLICATION_JSON).build())
            }
        }

        // The request's transactional session is aborted before the test starts, and the callbacks
        // only touch testData, never the store.
        TransactionalResourceFilter.abortSession(request)
        TeamcityRest.test(test)
    }

}
