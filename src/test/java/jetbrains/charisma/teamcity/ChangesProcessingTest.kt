/*
 * Checks how VCS changes served by TeamCity are attached to issues: by the scheduled job, under
 * each changes-processing option, and with a tracker user matched by the TeamCity user's email.
 * changes flattens each stored VcsChange of a project into one line, so whole histories compare as
 * lists. dev creates the tracker user whose email matches TeamCity user 1, then returns that
 * user's JSON followed by any extra users. states yields null for issues that are missing or whose
 * state cannot be read.
 */
package jetbrains.charisma.teamcity

import jetbrains.buildServer.server.rest.data.UserRef
import jetbrains.charisma.teamcity.TestHost.change
import jetbrains.charisma.teamcity.TestHost.mapping
import jetbrains.charisma.teamcity.TestHost.pass
import jetbrains.charisma.teamcity.TestHost.project
import jetbrains.charisma.teamcity.TestHost.server
import jetbrains.charisma.teamcity.TestHost.teamcity
import jetbrains.charisma.teamcity.TestHost.tx
import jetbrains.charisma.teamcity.TestHost.user
import jetbrains.charisma.teamcity.TestHost.xd
import jetbrains.charisma.teamcity.gaprest.TeamcityServer
import jetbrains.charisma.teamcity.persistence.XdTeamcityChangesProcessingOption as Option
import jetbrains.charisma.teamcity.persistence.XdTeamcityServer
import jetbrains.charisma.teamcity.scheduling.TeamcityWatchNewSuccessBuildScheduling
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.URI

class ChangesProcessingTest {
    /** "issue id state user-or-reason version files date: comment" of each change on the project's issues. */
    private fun changes(p: XdProject) = tx {
        TestHost.store.getAll("VcsChange").filter { it.getLink("issue")?.getLink("project") == p.entity }.map {
            // If no user is linked, the line shows the name of the noUserReason enum constant
            // instead.
            val who = it.getLink("user")?.getProperty("login") ?: it.getLink("noUserReason")?.getProperty("__ENUM_CONST_NAME__")
            "${it.getLink("issue")!!.getProperty("numberInProject")} ${it.getProperty("id")} ${it.getProperty("state")} $who " +
                    "${it.getProperty("version")} ${it.getProperty("files")} ${it.getProperty("date")}: ${it.getProperty("comment")}"
        }
    }

    private fun states(p: XdProject) = (1..3).map { runCatching { TestHost.issue(p, it).entity.getProperty("state") }.getOrNull() }

    private fun XdProject.dev(vararg more: String) = user("${shortName}dev").let {
        """{"id": 1, "username": "dev", "email": "${shortName}dev@example.com"}""" + more.joinToString("") { ", $it" }
    }

    private val TeamcityServer.xd get() = tx { entity.toXd<XdTeamcityServer>() }

    @Test
    fun `the scheduled job attaches new changes once, their commands only after the first pass`() {
        val (p, field) = project("a", "b", "c")
        // The idle project's server is disabled below, so none of its changes may be attached.
        val (idle, idleField) = project("d")
        val s = p.shortName
        val users = p.dev()
        val old = change(11, "$s-1 State Fixed")
        var tc = teamcity(changes = old, users = users)
        val off = teamcity(changes = change(5, "${idle.shortName}-1 State Fixed"))
        try {
            val server = server(tc)
            val m = mapping(p, field, server)
            val offServer = server(off)
            mapping(idle, idleField, offServer)
            tx { offServer.xd.enabled = false }
            val job = TestHost.context.getBean(TeamcityWatchNewSuccessBuildScheduling::class.java)
            // The first run attaches change 11 with state 1, but its command is not applied: issue
            // 1's state stays null.
            tx { job.execute() }
            val first = "1 11 1 ${s}dev v11 1 1704099600000: $s-1 State Fixed"
            assertEquals(listOf(first), changes(p))
            tc.stop()
            // The server is restarted on the same port so that the stored url still works. It
            // serves 11 again, plus 12 and 13.
            tc = teamcity(changes = "$old, ${change(12, "$s-2 State Fixed\\n$s-3 State Open\\nrev \${revision}")}, ${change(13, "$s-2 State Open")}",
                    users = users, port = URI(tc.url).port)
            // Running twice shows that no change is attached twice.
            repeat(2) { tx { job.execute() } }
            // Change 12 is attached to both issues it names, with state 0, and its revision
            // template is filled with 12.
            assertEquals(listOf(first) + (2..3).map { "$it 12 0 ${s}dev v12 1 1704099600000: $s-2 State Fixed\n$s-3 State Open\nrev 12" } +
                    "2 13 0 ${s}dev v13 1 1704099600000: $s-2 State Open", changes(p))
            // Commands run in change order. Issue 2 becomes Fixed by 12 and then Open by 13.
            assertEquals(listOf(null, "Open", "Open"), states(p))
            assertEquals(13L, tx { xd(m).teamcityLastChangeId })
            // Even a direct pass over the disabled server attaches nothing.
            pass(offServer)
            assertEquals(listOf<String>(), changes(idle))
        } finally {
            tc.stop(); off.stop()
        }
    }

    @Test
    fun `each option attaches and applies as it says, through the per-change path, and a failing mapping stops no other`() {
        val ps = List(4) { project("a") }
        // One change names issue 1 of all four projects. The server reports version 8.1.
        val tc = teamcity(changes = change(21, ps.joinToString("\\n") { "${it.first.shortName}-1 State Fixed" }), users = ps[0].first.dev(), version = "8.1")
        try {
            val server = server(tc)
            val ms = ps.mapIndexed { i, (p, f) ->
                mapping(p, f, server).also { m ->
                    tx {
                        xd(m).taxidermy = false
                        // The first mapping keeps its option but gets a project id of a,b:c, which
                        // makes it fail.
                        with(Option) { listOf(null, DO_NOT_ATTACH, ATTACH, ATTACH_AND_APPLY_COMMANDS)[i] }?.let { xd(m).changesProcessingOption = it }
                                ?: run { xd(m).teamcityProjectId = "a,b:c" }
                    }
                }
            }
            pass(server)
            // DO_NOT_ATTACH attaches nothing, ATTACH attaches without applying, and only
            // ATTACH_AND_APPLY_COMMANDS sets Fixed.
            assertEquals(listOf(0, 0, 1, 1), ps.map { changes(it.first).size })
            assertEquals(listOf(null, null, null, "Fixed"), ps.map { states(it.first)[0] })
            // The failing mapping stays at -1, while the other three still reach 21.
            assertEquals(listOf(-1L, 21L, 21L, 21L), ms.map { tx { xd(it).teamcityLastChangeId } })
        } finally {
            tc.stop()
        }
    }

    @Test
    fun `a change's user is the one tracker user with the TeamCity user's email, else the reason why not`() {
        val (p, f) = project("a")
        val s = p.shortName
        (1..2).forEach { user("${s}twin$it", email = "${s}twin@example.com") }
        val users = p.dev("""{"id": 2, "username": "n"}""", """{"id": 3, "username": "x", "email": "${s}x@example.com"}""",
                """{"id": 4, "username": "t", "email": "${s}twin@example.com"}""")
        // The changes are by user 1 (dev), by no user, by user 2 (no email), by user 3 (an email
        // with no tracker user) and by user 4 (an email shared by the two twins).
        val tc = teamcity(changes = listOf(1, null, 2, 3, 4).mapIndexed { i, u -> change(31 + i, "$s-1", u) }.joinToString(), users = users)
        try {
            val server = server(tc)
            val m = mapping(p, f, server)
            pass(server)
            assertEquals(listOf("${s}dev") + listOf("NO_USER_INFO_PROVIDED", "NO_EMAIL_FOR_THAT_USER", "NO_USER_IN_YOUTRACK_BY_EMAIL",
                    "USER_IS_NOT_UNIQUE_BY_EMAIL").map { "TEAMCITY_$it" }, changes(p).map { it.split(" ")[3] })
            // User id 9 is not served, so lookup fails with the retrieval-error reason.
            assertEquals("TEAMCITY_ERROR_RETRIEVING_USER",
                    tx { server.xd.resolveUser(xd(m), "x", UserRef().apply { id = 9 }).second?.entity?.getProperty("__ENUM_CONST_NAME__") })
        } finally {
            tc.stop()
        }
    }
}
