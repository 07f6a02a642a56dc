/*
 * Tests the server-connection check and the server projects listing of the REST layer, calling the
 * resource objects directly as the host would. Each check posts settings to
 * TeamCityServerTestsResource.test, whose reply arrives through an AsyncResponse proxy into a
 * future. answer waits for that reply, then for ServerUnderTesting to free its slot, because a
 * test posted while the slot is held is refused. Expected errors are built from the English
 * messages bundle, so the assertions follow its wording.
 */
package jetbrains.charisma.teamcity

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.teamcity.TestHost.context
import jetbrains.charisma.teamcity.TestHost.teamcity
import jetbrains.charisma.teamcity.gaprest.*
import jetbrains.charisma.teamcity.rest.ExistingServerTest
import jetbrains.charisma.teamcity.rest.ServerUnderTesting
import jetbrains.charisma.teamcity.rest.TeamcityRest
import jetbrains.youtrack.core.security.Permission
import org.glassfish.jersey.internal.MapPropertiesDelegate
import org.glassfish.jersey.server.ContainerRequest
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.core.Response

class ServerConnectionTest {
    /**
     * Touching context boots the shared host and logs in the admin before any resource is used.
     */
    init { context }

    private val bundle = ResourceBundle.getBundle("messages", Locale.ENGLISH)
    /**
     * Formats the TeamcityRest.<key> entry of the English bundle with the given arguments.
     */
    private fun msg(key: String, vararg args: Any) = MessageFormat(bundle.getString("TeamcityRest.$key"), Locale.ENGLISH).format(args)
    private fun cannot(reason: String) = msg("Can_t_connect_to_TeamCity_{reason}", reason)

    /** Posts a test of these settings as the host calls it; the future gets the resumed reply. */
    private fun test(url: String?, login: String? = "admin", password: String = "secret", readTimeOut: Int = 0): CompletableFuture<Response> {
        // A null url or login is left unset on the body rather than being assigned.
        val body = TeamCityServerTest().apply {
            server = TeamcityServer().apply { url?.let { this.url = it }; login?.let { this.login = it }; this.password = password; this.readTimeOut = readTimeOut }
        }
        val reply = CompletableFuture<Response>()
        // Only resume is observed: its first argument completes the future. Every call on the
        // proxy answers true.
        val response = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AsyncResponse::class.java)) { _, m, a ->
            if (m.name == "resume") reply.complete(a[0] as Response); true
        } as AsyncResponse
        // A bare POST request with no URIs and no entity.
        TeamCityServerTestsResource().test(response, body, ContainerRequest(null, null, "POST", null, MapPropertiesDelegate(), null))
        return reply
    }

    /** The answered body, once the server under test is released (the reply goes out just before). */
    private fun answer(reply: CompletableFuture<Response>): TeamCityServerTest {
        // Waits at most 30 seconds for the resumed reply.
        val response = reply.get(30, TimeUnit.SECONDS)
        val slot = context.getBean(ServerUnderTesting::class.java).url
        // Polls the under-test slot until it empties, up to 2000 times 5 ms, so about 10 seconds.
        // Once it is empty, the remaining iterations do not sleep.
        repeat(2000) { if (slot.get() != null) Thread.sleep(5) }
        assertEquals(200, response.status)
        return response.entity as TeamCityServerTest
    }

    @Test
    fun `a test answers with the submitted data, with the reason when the server can't be used`() {
        val tc = teamcity()
        try {
            answer(test(tc.url)).let { assertEquals(listOf(tc.url, "admin", null), listOf(it.server.url, it.server.login, it.errorMessage)) }
            // Binding port 0 picks a free port, and closing the socket leaves nothing listening
            // there, so connecting to it fails.
            val free = ServerSocket(0).use { it.localPort }
            val undefined = msg("URL_and_credentials_should_be_defined")
            // Each case maps (url, login, password) to the start of the expected error. An empty
            // url, login or password each gives the same undefined message.
            listOf(Triple(tc.url, "admin", "wrong") to cannot(msg("Error_while_communicating_with_TeamCity_{0}", "Incorrect username or password")),
                    Triple("http://localhost:$free", "admin", "secret") to cannot("java.net.ConnectException"),
                    Triple("htp://localhost", "admin", "secret") to cannot("unknown protocol: htp"),
                    Triple("file:/x", "admin", "secret") to cannot(msg("Host_must_be_non-empty")),
                    Triple("", "admin", "secret") to undefined, Triple(tc.url, "", "secret") to undefined, Triple(tc.url, "admin", "") to undefined
            ).forEach { (s, expected) ->
                val error = answer(test(s.first, s.second, s.third)).errorMessage
                // startsWith is used because the message may carry more text after the reason. The
                // case and the actual text are shown on failure.
                assertTrue(error?.startsWith(expected) == true, "$s: $error")
            }
        } finally {
            tc.stop()
        }
    }

    @Test
    fun `a stored server whose client can't be made fails its test`() {
        val tc = teamcity()
        try {
            val server = TestHost.server(tc).entity
            // Clearing socketTimeOut on the stored server makes client creation fail.
            TestHost.tx { server.setProperty("socketTimeOut", null) }
            var error: String? = null
            // The overridden failure records the message that TeamcityRest.test reports.
            TestHost.tx { TeamcityRest.test(object : ExistingServerTest(server) { override fun failure(message: String) { error = message } }, server, false) }
            assertEquals(msg("Can_not_create_client"), error)
        } finally {
            tc.stop()
        }
    }

    @Test
    fun `a body without url or login is a bad request, and only an admin may test`() {
        // A missing url or login is refused synchronously, before any reply is sent.
        assertThrows(BadRequestException::class.java) { test(null) }
        assertThrows(BadRequestException::class.java) { test("http://localhost", login = null) }
        // Neither UPDATE_PROJECT nor ADMIN_READ_APP is enough to run a test.
        loggedInUser = TestHost.user("connTester", Permission.UPDATE_PROJECT, Permission.ADMIN_READ_APP)
        try {
            assertThrows(ForbiddenException::class.java) { test("http://localhost") }
        } finally {
            loggedInUser = TestHost.admin
        }
    }

    @Test
    fun `no server is tested while another test runs`() {
        val tc = teamcity()
        try {
            // The socket listens but never answers, so a test against it waits until its read
            // times out.
            ServerSocket(0).use { silent ->
                val hanging = "http://localhost:${silent.localPort}"
                // readTimeOut 1 keeps this test busy on the silent socket while the next two are
                // posted.
                val first = test(hanging, readTimeOut = 1)
                val (same, other) = test(hanging) to test(tc.url)
                // While the first test runs, the same url is refused as already in testing, and
                // any other url as another server in testing.
                assertEquals(msg("Already_in_testing"), answer(same).errorMessage)
                assertEquals(msg("Another_server_is_in_testing"), answer(other).errorMessage)
                assertTrue(answer(first).errorMessage!!.startsWith(cannot("java.net.SocketTimeoutException")))
            }
            // Once the slot is free, a new test succeeds.
            assertNull(answer(test(tc.url)).errorMessage)
        } finally {
            tc.stop()
        }
    }

    @Test
    fun `a server's projects are its TeamCity projects that are not archived`() {
        val tc = teamcity()
        try {
            val id = TestHost.server(tc).id!!
            // Old is archived and left out. _Root has an empty description and no parent, and Demo
            // lists its build type as id:name.
            assertEquals(listOf("_Root|Root||null|[]", "Demo|Demo|The demo|_Root|[Demo_Build:Build]"),
                    TeamCityServersResource().projects(id).getAll().map {
                        "${it.id}|${it.name}|${it.description}|${it.parentProjectId}|${it.buildConfigs.map { b -> "${b.id}:${b.name}" }}"
                    }.toList())
            // ADMIN_READ_APP alone is refused. The finally restores the admin and stops the
            // server.
            loggedInUser = TestHost.user("connReader", Permission.ADMIN_READ_APP)
            assertThrows(ForbiddenException::class.java) { TeamCityServersResource().projects(id) }
        } finally {
            loggedInUser = TestHost.admin
            tc.stop()
        }
    }
}
