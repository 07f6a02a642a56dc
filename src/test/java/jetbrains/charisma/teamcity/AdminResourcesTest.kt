/*
 * Tests the plugin's admin REST resources for servers, per-project mappings and the trigger
 * schedule, each against a TeamCity server started per test and stopped in finally. Entities are
 * read back straight from the store in tx blocks, often through xd, so the assertions check what
 * was persisted, not just what the resource returned. Permission checks swap loggedInUser for a
 * fresh user through asUser, which restores the admin whatever happens. progress reads the two ids
 * that record how far a mapping has processed builds and changes.
 */
package jetbrains.charisma.teamcity

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.customfields.complex.build.BuildProjectCustomField
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.teamcity.TestHost.build
import jetbrains.charisma.teamcity.TestHost.change
import jetbrains.charisma.teamcity.TestHost.context
import jetbrains.charisma.teamcity.TestHost.mapping
import jetbrains.charisma.teamcity.TestHost.pass
import jetbrains.charisma.teamcity.TestHost.project
import jetbrains.charisma.teamcity.TestHost.server
import jetbrains.charisma.teamcity.TestHost.teamcity
import jetbrains.charisma.teamcity.TestHost.tx
import jetbrains.charisma.teamcity.TestHost.xd
import jetbrains.charisma.teamcity.gaprest.*
import jetbrains.charisma.teamcity.persistence.XdTeamcityChangesProcessingOption
import jetbrains.charisma.teamcity.persistence.XdTeamcityServer
import jetbrains.charisma.teamcity.scheduling.TeamcityWatchNewSuccessBuildScheduling
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.integration.service.buildsProvider
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException

class AdminResourcesTest {
    /**
     * The resource is looked up from the Spring context on each use, so it is the bean with its
     * injected dependencies.
     */
    private val mappings get() = context.getBean(ProjectTeamcityChangesProcessorsResource::class.java)

    private fun <T> asUser(vararg permissions: Permission, block: () -> T): T {
        // nanoTime gives each call a new login, so a grant made inside one block never carries
        // over to the next.
        loggedInUser = TestHost.user("u${System.nanoTime()}", *permissions)
        try { return block() } finally { loggedInUser = TestHost.admin }
    }

    /**
     * Builds an ActionGroup request body. The build field is given by its entity id only, as a
     * client would send it.
     */
    private fun group(field: XdBundleProjectCustomField? = null, init: ActionGroup.() -> Unit = {}) = ActionGroup().apply {
        field?.let { buildField = BuildProjectCustomField().apply { id = it.entity.toIdString() } }
        init()
    }

    /**
     * Both ids are -1 on a new mapping and after a reset, and they move to the newest processed
     * ids after a pass.
     */
    private fun progress(m: TeamcityChangesProcessor) = tx { xd(m).run { listOf(teamcityLastBuildId, teamcityLastChangeId) } }

    @Test
    fun `servers are listed, made, changed and deleted by who may, the password never read back`() {
        val tc = teamcity()
        try {
            val res = TeamCityServersResource()
            val id = server(tc).id!!
            fun stored() = tx { TestHost.store.getById(id)!!.toXd<XdTeamcityServer>().run { listOf(entity.getProperty("url"), login, password, enabled, socketTimeOut, readTimeOut) } }
            // server() stores the login admin, the password secret, enabled true and 300 for both
            // timeouts. These are read from the entity, not through the resource.
            assertEquals(listOf(tc.url, "admin", "secret", true, 300, 300), stored())
            assertTrue(id in res.getAll().map { it.id })
            // Serialising the resource's result with a plain ObjectMapper shows what a client
            // receives: the login is present, the password is absent.
            val json = ObjectMapper().valueToTree<JsonNode>(res.get(id))
            assertEquals("admin", json["login"].asText())
            assertFalse(json.has("password"))
            // Only the fields set in the request change, so login and socketTimeOut keep their
            // stored values.
            res.update(id, TeamcityServer().apply { url = "http://localhost:1"; password = "p2"; readTimeOut = 5 })
            assertEquals(listOf("http://localhost:1", "admin", "p2", true, 300, 5), stored())
            // Each pair gives a user's permissions and whether that user may read the server. No
            // one of the three may create, update or delete a server.
            for ((permissions, mayRead) in listOf(arrayOf(Permission.UPDATE_PROJECT) to true, arrayOf(Permission.ADMIN_READ_APP) to true, arrayOf<Permission>() to false)) {
                asUser(*permissions) {
                    assertEquals(mayRead, runCatching { res.get(id) }.isSuccess)
                    listOf({ res.create(TeamcityServer().apply { url = "http://localhost:2" }) }, { res.update(id, TeamcityServer().apply { login = "x" }) }, { res.delete(id) })
                            .forEach { assertThrows(ForbiddenException::class.java) { it() } }
                }
            }
            // The refused writes left the stored values exactly as they were after the admin's
            // update.
            assertEquals(listOf("http://localhost:1", "admin", "p2", true, 300, 5), stored())
            res.delete(id)
            assertThrows(NotFoundException::class.java) { res.get(id) }
        } finally { tc.stop() }
    }

    @Test
    fun `a mapping is made for a server with both action groups, the option and the reset markers, listed and deleted`() {
        val tc = teamcity()
        try {
            val (project, field) = project()
            val server = server(tc)
            val m = mapping(project, field, server)
            tx {
                val x = xd(m)
                // A new mapping starts with ATTACH_AND_APPLY_COMMANDS, both progress ids at -1 and
                // both taxidermy flags set.
                assertEquals(listOf("Demo", "Demo_Build", server.entity, XdTeamcityChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS, -1L, -1L, true, true),
                        listOf(x.teamcityProjectId, x.teamcityBuildTypeId, x.server?.entity, x.changesProcessingOption, x.teamcityLastBuildId, x.teamcityLastChangeId, x.taxidermy, x.buildTaxidermy))
                val query = buildsProvider.defaultBuildMappingQuery
                // The default group uses the field, adds each build and processes related issues
                // but not matching ones. Both groups share the provider's default query.
                assertEquals(listOf(field, true, true, false, query), x.defaultBranchActions.run { listOf(buildField, addEachBuild, processRelatedIssues, processMatchingIssues, query) })
                assertEquals(listOf(null, false, false, query), x.featureBranchActions!!.run { listOf(buildField, processRelatedIssues, processMatchingIssues, query) })
            }
            assertEquals(listOf(m.id), mappings.getAll(project).map { it.id })
            // A user without rights gets an empty list rather than an error, but updating is
            // refused.
            asUser {
                assertEquals(emptyList<Any>(), mappings.getAll(project))
                assertThrows(ForbiddenException::class.java) { mappings.update(project, m.id!!, TeamcityChangesProcessor().apply { enabled = false }) }
            }
            // UPDATE_PROJECT counts in the mapping's project only
            val (other, _) = project()
            asUser {
                // This grant is in another project, so it must not open this mapping.
                tx { security.grant(loggedInUser.entity, Permission.UPDATE_PROJECT, other.entity) }
                assertEquals(emptyList<Any>(), mappings.getAll(project))
                assertThrows(ForbiddenException::class.java) { mappings.update(project, m.id!!, TeamcityChangesProcessor().apply { enabled = false }) }
                // Creating a mapping in the project is refused too.
                assertThrows(ForbiddenException::class.java) { mapping(project, field, server) }
                tx { security.grant(loggedInUser.entity, Permission.UPDATE_PROJECT, project.entity) }
                assertEquals(listOf(m.id), mappings.getAll(project).map { it.id })
            }
            // The group ids are captured before deletion so the store can be checked for them
            // afterwards.
            val groups = tx { xd(m).run { listOf(defaultBranchActions, featureBranchActions!!).map { it.entity.toIdString() } } }
            mappings.delete(project, m.id!!)
            assertEquals(emptyList<Any>(), mappings.getAll(project))
            // Deleting a mapping removes both of its action groups along with it.
            assertTrue((groups + m.id!!).all { TestHost.store.getById(it) == null })
        } finally { tc.stop() }
    }

    @Test
    fun `flushing refuses a build field that is not one of the mapping project's fields`() {
        val tc = teamcity()
        try {
            val (project, field) = project()
            val (_, other) = project()
            val server = server(tc)
            // A field from another project is refused when the transaction flushes, and no partial
            // mapping is left listed.
            assertThrows(ConstraintsValidationException::class.java) { mapping(project, other, server) }
            assertEquals(emptyList<Any>(), mappings.getAll(project))
            val m = mapping(project, field, server)
            // The feature group is cleared first, so the assertion at the end can show that the
            // refused update left it null.
            mappings.update(project, m.id!!, TeamcityChangesProcessor().apply { featureBranchActions = null })
            assertThrows(ConstraintsValidationException::class.java) {
                mappings.update(project, m.id!!, TeamcityChangesProcessor().apply { featureBranchActions = group(other) })
            }
            assertNull(tx { xd(m).featureBranchActions })
        } finally { tc.stop() }
    }

    @Test
    fun `a mapping is updated by updateFrom's rules`() {
        // The server serves builds 101 and 102 and change 11.
        val tc = teamcity(builds = build(101) + "," + build(102), changes = change(11, "a fix"))
        try {
            val (project, field) = project("a")
            val server = server(tc)
            val m = mapping(project, field, server)
            fun update(body: TeamcityChangesProcessor.() -> Unit) = mappings.update(project, m.id!!, TeamcityChangesProcessor().apply(body))
            pass(server)
            assertEquals(listOf(102L, 11L), progress(m))
            // A request that carries a non-null lastBuild does not move progress, because
            // updateFrom copies only the project and the build configuration.
            update { teamcity.lastBuild = Teamcity.LastBuild(5, "5", null) }
            assertEquals(listOf(102L, 11L), progress(m))
            // A null lastBuild is treated as a reset, and both ids go back to -1.
            update { teamcity.lastBuild = null }
            assertEquals(listOf(-1L, -1L), progress(m))

            // These entities are kept to show that the default group is updated in place while the
            // old feature group is deleted.
            val (default, feature) = tx { xd(m).run { defaultBranchActions.entity to featureBranchActions!!.entity } }
            update {
                defaultBranchActions = group { command = "State Fixed" }
                featureBranchActions = null
                // The option is named by its entity id, as a request names a stored constant.
                changesProcessingOption = TeamcityChangesProcessingOption().apply { id = tx { XdTeamcityChangesProcessingOption.ATTACH.entity.toIdString() } }
                enabled = false
            }
            tx {
                val x = xd(m)
                // The expected values follow from group{} having no field: buildField stays the
                // stored one and addEachBuild stays true. Only command changes.
                assertEquals(listOf(default, "State Fixed", true, field, null, XdTeamcityChangesProcessingOption.ATTACH, false),
                        listOf(x.defaultBranchActions.entity, x.defaultBranchActions.command, x.defaultBranchActions.addEachBuild,
                                x.defaultBranchActions.buildField, x.featureBranchActions, x.changesProcessingOption, x.enabled))
            }
            assertNull(TestHost.store.getById(feature.toIdString()))
            update { featureBranchActions = group(field) { processRedBuilds = true } }
            // A newly given feature group is linked back to the mapping through buildProcessor.
            tx { xd(m).featureBranchActions!!.run { assertEquals(listOf(xd(m), field, true), listOf(buildProcessor, buildField, processRedBuilds)) } }

            // The default group cannot be removed. The constraint error leaves the same entity in
            // place.
            val refused = runCatching { update { defaultBranchActions = null } }.exceptionOrNull()
            assertInstanceOf(ConstraintsValidationException::class.java, refused)
            assertEquals(default, tx { xd(m).defaultBranchActions.entity })

            update { enabled = true }
            // After the reset, the re-enabled mapping processes from the start again and ends at
            // 102 and 11.
            pass(server)
            assertEquals(listOf(102L, 11L), progress(m))
            // The project id stays Demo and only its name changes, yet changing these settings
            // still resets progress to -1, as asserted below.
            update { teamcity.project = TeamcityProject("Demo", "Demo 2"); teamcity.buildConfig = TeamcityBuildConfig("Other_Build", "Other") }
            assertEquals(listOf("Demo 2", "Other_Build", "Other"), tx { xd(m).run { listOf(teamcityProjectName, teamcityBuildTypeId, teamcityBuildTypeName) } })
            assertEquals(listOf(-1L, -1L), progress(m))
        } finally { tc.stop() }
    }

    @Test
    fun `the trigger's cron is read and changed, and the pass rescheduled only when it really changed`() {
        val res = TeamcityTriggerResource()
        val scheduling = context.getBean(TeamcityWatchNewSuccessBuildScheduling::class.java)
        // The current expression is saved so that finally restores the schedule for other tests.
        val before = res.get().cronExpression!!
        try {
            assertEquals(before, scheduling.scheduledCron)
            // Each pair is the expression sent and the one expected on the scheduler. The padded
            // second expression trims to the first, so the schedule stays put, while the third
            // expression really changes it.
            for ((cron, scheduled) in listOf("0 0 0 1 2 ?" to "0 0 0 1 2 ?", " 0 0 0 1 2 ? " to "0 0 0 1 2 ?", "0 0 0 1 3 ?" to "0 0 0 1 3 ?")) {
                res.update(TeamcityServerSettings().apply { cronExpression = cron })
                // get() and getCron() return the text exactly as sent, spaces included. Only
                // scheduledCron holds the trimmed form.
                assertEquals(listOf(cron, cron, scheduled), listOf(res.get().cronExpression, scheduling.getCron(), scheduling.scheduledCron))
            }
        } finally { res.update(TeamcityServerSettings().apply { cronExpression = before }) }
    }
}
