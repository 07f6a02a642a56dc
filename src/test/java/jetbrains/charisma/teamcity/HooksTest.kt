/*
 * Checks the TeamCity plugin's hooks into the host: build links, notification filtering, profile
 * settings, project cloning, field replacement, unloading, the start-up migration and change
 * lookup. Each test fetches the plugin's beans from the one host TestHost boots and drives them
 * with real entities. Most tests serve a TeamcityStandIn through serving, which stops it even when
 * an assertion fails, and get a project, its build field and a mapping from mapped. The store is
 * shared by all tests using TestHost, so mappings from other tests are present too. Assertions
 * therefore filter down to this test's entities, or change all mappings only inside rolledBack.
 */
package jetbrains.charisma.teamcity

import jetbrains.buildServer.server.rest.data.Change
import jetbrains.buildServer.standin.TeamcityStandIn
import jetbrains.charisma.customfields.complex.build.BuildProjectCustomField
import jetbrains.charisma.customfields.complex.build.addBuildField
import jetbrains.charisma.event.EventMarker
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.teamcity.TestHost.build
import jetbrains.charisma.teamcity.TestHost.change
import jetbrains.charisma.teamcity.TestHost.context
import jetbrains.charisma.teamcity.TestHost.mapping
import jetbrains.charisma.teamcity.TestHost.project
import jetbrains.charisma.teamcity.TestHost.server
import jetbrains.charisma.teamcity.TestHost.store
import jetbrains.charisma.teamcity.TestHost.teamcity
import jetbrains.charisma.teamcity.TestHost.tx
import jetbrains.charisma.teamcity.TestHost.user
import jetbrains.charisma.teamcity.TestHost.xd
import jetbrains.charisma.teamcity.gaprest.*
import jetbrains.charisma.teamcity.notifications.TeamcityAdminNotificationCase
import jetbrains.charisma.teamcity.persistence.*
import jetbrains.charisma.teamcity.persistence.handlers.TeamcityCustomFieldReplaceHandler
import jetbrains.charisma.teamcity.plugin.*
import jetbrains.charisma.teamcity.refactoring.RefactoringIntroduceChangesProcessingOption
import jetbrains.charisma.teamcity.rest.Jetbrains_buildServer_server_rest_data_BuildTypeRefConverter as BuildTypeRefConverter
import jetbrains.charisma.teamcity.rest.Jetbrains_buildServer_server_rest_data_ProjectConverter as ProjectConverter
import jetbrains.charisma.teamcity.ui.TeamcityBuildDecorator
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.Outbox
import jetbrains.youtrack.api.notifications.NotificationReason.WATCHER
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.host.HostBoot
import jetbrains.youtrack.integration.build.BuildMethods
import jetbrains.youtrack.integration.vcs.VcsMethods
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.toXd
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class HooksTest {
    /**
     * Runs the block with the given server and stops the server in finally, so a failing assertion
     * does not leave it running.
     */
    private fun serving(tc: TeamcityStandIn, block: (TeamcityStandIn) -> Unit) = try { block(tc) } finally { tc.stop() }
    /**
     * Runs the block in a transaction and calls store.revert() in finally within that same
     * transaction, so the block's edits are reverted whether its assertions pass or fail.
     */
    private fun <T> rolledBack(block: () -> T): T = tx { try { block() } finally { store.revert() } }

    /** A mapping with both groups setting the field. */
    private fun mapped(tc: TeamcityStandIn) = project().let { (p, field) ->
        Triple(p, field, mapping(p, field, server(tc)) {
            // The feature-branch group points at the same field by its entity id string and
            // carries a command, so tests can check that both groups are copied or moved. The
            // default group comes from TestHost.mapping.
            featureBranchActions = ActionGroup().apply { buildField = BuildProjectCustomField().apply { id = field.entity.toIdString() }; command = "State Fixed" }
        })
    }

    @Test
    fun `a recorded build links to TeamCity unless its server is missing or disabled`() = serving(teamcity(builds = build(101) + "," + build(102))) { tc ->
        val (_, field, m) = mapped(tc)
        val server = m.server!!
        // One scheduled pass reads builds 101 and 102 from the served TeamCity. The lookups below
        // expect the field's bundle to hold a value named 102 afterwards.
        TestHost.pass(server)
        val support = context.getBean(TeamcityBuildSupport::class.java)
        val decorator = context.getBean(TeamcityBuildDecorator::class.java)
        tx {
            val b = field.bundle!!.getLinks("values").single { it.getProperty("name") == "102" }
            val href = "${tc.url}/viewLog.html?buildId=102"
            // The link is the server URL plus viewLog.html with the TeamCity build id, here
            // buildId=102 for the value named 102.
            assertEquals(href, support.getBuildLink(b))
            assertEquals("<a title=\"Open TeamCity configuration Build\" class=\"buildDecorator\" href=\"$href\">\n  &nbsp;\n</a>\n", decorator.decorate(b))
            TeamcityBuild.get(b).buildTypeName = "<A&B>"
            // The build type name goes into the title HTML-escaped: <A&B> becomes &lt;A&amp;B&gt;.
            assertTrue(decorator.decorate(b).startsWith("<a title=\"Open TeamCity configuration &lt;A&amp;B&gt;\""))
            // A bare Build entity with no TeamCity data has no link and decorates to an empty
            // string.
            store.newEntity("Build").let { assertNull(support.getBuildLink(it)); assertEquals("", decorator.decorate(it)) }
            // Disabling the server suppresses both the link and the decoration of a build that had
            // them, even within the same transaction.
            server.enabled = false
            assertNull(support.getBuildLink(b))
            assertEquals("", decorator.decorate(b))
        }
    }

    @Test
    fun `the filter rejects taxidermy events, and change events for watchers without fix-in-build notifications`() {
        val filter = context.getBean(TeamcityNotificationFilter::class.java)
        val (change, taxidermy) = listOf("teamcityChangeEventMarker", "teamcityTaxidermyEventMarker").map { context.getBean(it, EventMarker::class.java) }
        // Only hooksOn turns on fix-in-build notifications in its profile; hooksOff keeps its
        // profile untouched.
        val on = user("hooksOn").also { tx { BuildMethods.setFixInBuildNotificationsEnabled(it.entity.getLink("profile"), true) } }
        val off = user("hooksOff")
        // Each case pairs a marker with the expected reject results for [on, off]. A taxidermy
        // event is rejected for both users. A change event is rejected only for the user without
        // fix-in-build notifications. An unmarked event is rejected for neither.
        for ((marker, rejected) in listOf(taxidermy to listOf(true, true), change to listOf(false, true), null to listOf(false, false))) {
            // The marker is active only while the Event is constructed and is removed straight
            // after, so the next case starts with no marker set.
            marker?.add()
            val event = Event().also { marker?.remove() }
            assertEquals(rejected, tx { listOf(on, off).map { filter.reject(WATCHER, event, it.entity) } })
        }
    }

    @Test
    fun `the admin notification case previews with a mapping and fails without one`() = serving(teamcity()) { tc ->
        val case = context.getBean(TeamcityAdminNotificationCase::class.java)
        assertEquals("Mapping command TC_ADM", case.header.getValue() + " " + case.header.getAlias())
        // Each NotificationComponentType maps to its own template, in the order subject, email,
        // jabber.
        assertEquals(listOf("subject", "email", "jabber").map { "teamcity_bad_command_$it.ftl" }, NotificationComponentType.values().map(case::getTemplateId))
        // project("fix") creates one issue, which issue(p, 1) then looks up by id.
        val (p, field) = project("fix")
        val m = mapping(p, field, server(tc))
        val issue = TestHost.issue(p, 1).entity
        val data = NotificationData()
        // extendWithTestData fills data from the project's mapping, and sending it through the
        // named template shows the values render into a message.
        tx { case.extendWithTestData(data, issue, TestHost.admin.entity); Outbox.send("teamcityBadMappingCommand", TestHost.admin.entity, data.values) }
        // The subject names the failing command, the mapping's TeamCity project Demo and the issue
        // id.
        assertTrue("command \"test wrong command (Unknown command: test wrong command)\" of the Demo mapping failed on ${p.shortName}-1" in Outbox.messages.last().subject)
        // The test data supplies exactly the variables the case declares: the issue and admin as
        // given, and a TeamcityBadCommandDTO for the mapping.
        assertEquals(case.availableVariables, data.values.keys)
        assertEquals(listOf(issue, TestHost.admin), listOf(data.values["issue"], data.values["to"]))
        assertTrue(data.values["mapping"] is TeamcityBadCommandDTO)
        // With no mapping left, extendWithTestData throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            tx { XdTeamcityChangeProcessor.all().toList().forEach { it.entity.delete() }; case.extendWithTestData(NotificationData(), issue, TestHost.admin.entity) }
        }
        // The exception aborted that transaction, so the deletion was not kept and the mapping is
        // still stored.
        assertTrue(xd(m) in tx { XdTeamcityChangeProcessor.all().toList() })
    }

    @Test
    fun `the profile reads and writes the user's settings and refuses the guest's update`() {
        val plugin = context.getBean(TeamcityProfilePlugin::class.java)
        val u = user("hooksProfile")
        tx {
            val entity = u.entity.getLink("profile")!!
            // The stored profile is set directly, then read back through the plugin.
            val stored = entity.toXd<XdUserProfile>().apply { fixInBuildNotificationsEnabled = true }
            val profile = plugin.get(XodusDatabase.wrap(User::class.java, u.entity)) as TeamcityUserProfile
            // CCC notifications were never set, so they read as false.
            assertEquals(listOf(true, false), listOf(profile.fixInBuildNotificationsEnabled, profile.isCCCNotificationsEnabled))
            // updateFrom writes both flags back into the same stored profile.
            profile.updateFrom(TeamcityUserProfile().apply { fixInBuildNotificationsEnabled = false; isCCCNotificationsEnabled = true })
            assertEquals(listOf(false, true), listOf(stored.fixInBuildNotificationsEnabled, stored.isCCCNotificationsEnabled))
            val guest = plugin.get(XodusDatabase.wrap(User::class.java, security.guest))
            // The guest's profile refuses updates with LocalizedBadRequestException, and the
            // guest's stored CCC flag stays false.
            assertThrows(LocalizedBadRequestException::class.java) { guest.updateFrom(TeamcityUserProfile().apply { isCCCNotificationsEnabled = true }) }
            assertFalse(VcsMethods.isCCCNotificationsEnabled(security.guest.getLink("profile")))
        }
    }

    @Test
    fun `a cloned project gets a disabled copy of each mapping with groups bound to its own field`() = serving(teamcity()) { tc ->
        val (source, _, m) = mapped(tc)
        val (target, targetField) = project()
        // Cloning runs in its own transaction, and the copy is read back in a new one.
        tx { context.getBean(TeamcityProjectCloneHandler::class.java).clone(source, target) }
        tx {
            // The target project is new, so it holds exactly one mapping: the copy.
            val copy = XdTeamcityChangeProcessor.filter { it.project eq target }.toList().single()
            val orig = xd(m)
            // The copy starts disabled, while its server, build type and processing option match
            // the original's.
            assertFalse(copy.enabled)
            assertEquals(listOf(orig.server, orig.teamcityBuildTypeId, orig.changesProcessingOption), listOf(copy.server, copy.teamcityBuildTypeId, copy.changesProcessingOption))
            // featureBranchActions is non-null on both mappings, since mapped set it on the
            // original.
            for ((c, o) in listOf(copy.defaultBranchActions to orig.defaultBranchActions, copy.featureBranchActions!! to orig.featureBranchActions!!)) {
                // Each group is a new entity owned by the copy and bound to the target's build
                // field. Its command and addEachBuild are taken from the original's group.
                assertNotEquals(o, c)
                assertEquals(listOf(copy, targetField, o.command, o.addEachBuild), listOf(c.buildProcessor, c.buildField, c.command, c.addEachBuild))
            }
        }
    }

    @Test
    fun `replacing a field moves every action group to the new field`() = serving(teamcity()) { tc ->
        val (p, old, m) = mapped(tc)
        // The new field is added to the same project before the replace.
        val current = tx { p.addBuildField("Hooks replaced") }
        tx { context.getBean(TeamcityCustomFieldReplaceHandler::class.java).processReplace(old, current) }
        tx { assertEquals(listOf(current, current), xd(m).let { listOf(it.defaultBranchActions.buildField, it.featureBranchActions!!.buildField) }) }
    }

    @Test
    fun `auto-unload is allowed only while no mapping is enabled`() = serving(teamcity()) { tc ->
        val (_, _, m) = mapped(tc)
        val restrictor = context.getBean(TeamcityHostedAutoUnloadRestrictor::class.java)
        // Mappings from other tests are disabled as well, since any enabled mapping blocks
        // auto-unload. rolledBack reverts this, so later tests keep their mappings.
        rolledBack {
            XdTeamcityChangeProcessor.all().toList().forEach { it.enabled = false }
            assertTrue(restrictor.canAutoUnload())
            // Re-enabling just this mapping is enough to forbid auto-unload.
            xd(m).enabled = true
            assertFalse(restrictor.canAutoUnload())
        }
    }

    @Test
    fun `the host's start migrates every mapping to attach and apply commands, once`() = serving(teamcity()) { tc ->
        val (_, _, m) = mapped(tc)
        val migration = context.getBean(RefactoringIntroduceChangesProcessingOption::class.java)
        // Sets the mapping's option in its own transaction, then boots and closes another host so
        // that its start-up work runs.
        fun start(option: XdTeamcityChangesProcessingOption) {
            tx { xd(m).changesProcessingOption = option }
            HostBoot.start(TeamcityPluginConfiguration::class.java).close()
        }
        // The finally points ServiceLocator back at the shared context after the extra boots, for
        // the tests that follow.
        try {
            // Clearing the migration's applied flag in the application metadata makes the next
            // start run it again.
            tx { XdApplicationMetaData.get().entity.setProperty("refactoring:" + migration.javaClass.name, false) }
            start(XdTeamcityChangesProcessingOption.DO_NOT_ATTACH)
            tx {
                // After the start, every stored mapping, including other tests' mappings, has
                // ATTACH_AND_APPLY_COMMANDS.
                assertEquals(setOf(XdTeamcityChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS), XdTeamcityChangeProcessor.all().toList().map { it.changesProcessingOption }.toSet())
                assertTrue(migration.isApplied)
            }
            // Once applied, the migration does not run again on the next start, so the ATTACH set
            // here survives.
            start(XdTeamcityChangesProcessingOption.ATTACH)
            assertEquals(XdTeamcityChangesProcessingOption.ATTACH, tx { xd(m).changesProcessingOption })
        } finally { ServiceLocator.setContext(context) }
    }

    @Test
    fun `a change is found by version through the mappings, ordered by its date, and linked into TeamCity`() =
            serving(teamcity(changes = change(11, "P-1 fix").replace("0101T09", "0103T09") + "," + change(12, "earlier"))) { tc ->
        val (_, _, m) = mapped(tc)
        // Change 11 has its date text edited so that it is later than change 12's, although its id
        // is lower; the ordering checks below rely on this.
        val server = m.server!!
        // Gets the persistent class registered under TeamcityServer, which is then called with the
        // server entity.
        val impl = DnqUtils.getPersistentClassInstance<TeamcityServerImpl>(server.entity, "TeamcityServer")
        tx {
            // Lookup goes by VCS version through the given mappings. An unknown version gives
            // null.
            val dto = impl.getChange(listOf(m.entity), "v11", server.entity)!!
            assertEquals(listOf("11", "v11", "P-1 fix"), listOf(dto.id, dto.version, dto.comment))
            assertNull(impl.getChange(listOf(m.entity), "v99", server.entity))
            // The build type and project links are built from the server URL. A change's link uses
            // its TeamCity id and opens the files tab.
            assertEquals(listOf("viewType.html?buildTypeId=Demo_Build", "project.html?projectId=Demo", "viewModification.html?modId=11&tab=vcsModificationFiles").map { "${tc.url}/$it" },
                    listOf(impl.getBuildTypeHref("Demo_Build", server.entity), impl.getProjectHref("Demo", server.entity),
                            DnqUtils.getPersistentClassInstance<TeamcityBuildConfMappingImpl>(m.entity, "TeamcityBuildConfMapping").getChangeHref(dto, m.entity)))
            val rest = impl.getRest(server.entity)
            // Each change ref carries only an id and an href, and the comparator resolves it
            // through rest. Id 0 is a change the served TeamCity does not hold.
            val (c11, c12, fake) = listOf(11L, 12L, 0L).map { Change().apply { id = it; href = "/app/rest/changes/id:$it" } }
            // With no extra change given, the refs are ordered by date, earliest first: change 12
            // before change 11.
            assertEquals(listOf(c12, c11), listOf(c11, c12).sortedWith(ChangeRefsComparator(rest, null, null)))
            // Given the unknown change and a time for it, that change is placed by the given time,
            // here between the two real ones, whatever the input order.
            for (order in listOf(listOf(c11, fake, c12), listOf(c12, c11, fake)))
                assertEquals(listOf(c12, fake, c11), order.sortedWith(ChangeRefsComparator(rest, fake, 1704153600000L)))
        }
    }

    @Test
    fun `the accessible mappings are those of projects the current user may update, and refs convert both ways`() = serving(teamcity()) { tc ->
        val (p, _, m) = mapped(tc)
        // A second mapping in another project, on which the user gets no permission.
        val (_, _, other) = mapped(tc)
        // The user may update only p. The finally restores the admin for later tests.
        loggedInUser = user("hooksAccess").also { tx { security.grant(it.entity, Permission.UPDATE_PROJECT, p.entity) } }
        try {
            // Filters down to these two mappings, because other tests' mappings are accessible or
            // not according to their own projects.
            tx { assertEquals(listOf(m.entity), TeamcityBuildConfMappingImpl.getAccessible().filter { it == m.entity || it == other.entity }) }
        } finally {
            loggedInUser = TestHost.admin
        }
        // Each converter turns an id into its type and back to the same id. An empty or null id
        // gives null.
        for (c in listOf(context.getBean(ProjectConverter::class.java), context.getBean(BuildTypeRefConverter::class.java))) {
            val v = c.fromString("", "Demo_Build")
            assertEquals(c.type to "Demo_Build", v.javaClass to c.toString(v))
            assertEquals(listOf(null, null), listOf(c.fromString("", ""), c.fromString("", null)))
        }
    }
}
