/*
 * Runs full build-processing passes against TeamCity servers started per test and checks what
 * lands in the project's build bundle, on issues' build field, in the mapping's last build, in
 * event markers, in the processing log and in mail. The helpers read the store directly. bundle
 * lists the names of the bundle's values, and field lists an issue's values through the link named
 * after the field's prototype. hold gives an issue a prior build of a chosen build type, and
 * resolve marks issues Fixed at a given instant. stopping stops every server made through tc, even
 * when an assertion fails.
 */
package jetbrains.charisma.teamcity

import jetbrains.buildServer.standin.TeamcityStandIn
import jetbrains.charisma.customfields.complex.build.BuildsBundleImpl
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.event.EventMarker
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.teamcity.TestHost.admin
import jetbrains.charisma.teamcity.TestHost.build
import jetbrains.charisma.teamcity.TestHost.context
import jetbrains.charisma.teamcity.TestHost.issue
import jetbrains.charisma.teamcity.TestHost.mapping
import jetbrains.charisma.teamcity.TestHost.pass
import jetbrains.charisma.teamcity.TestHost.project
import jetbrains.charisma.teamcity.TestHost.server
import jetbrains.charisma.teamcity.TestHost.store
import jetbrains.charisma.teamcity.TestHost.teamcity
import jetbrains.charisma.teamcity.TestHost.tx
import jetbrains.charisma.teamcity.TestHost.xd
import jetbrains.charisma.teamcity.gaprest.ActionGroup
import jetbrains.charisma.teamcity.gaprest.TeamCityServersResource
import jetbrains.charisma.teamcity.gaprest.TeamcityChangesProcessor
import jetbrains.charisma.teamcity.gaprest.TeamcityServer
import jetbrains.charisma.teamcity.persistence.TeamcityBuild
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.api.notifications.Outbox
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdProject
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.util.function.BiConsumer
import java.util.function.Consumer

class BuildsProcessingTest {
    /**
     * JUnit 5 creates a new instance per test method by default, so this list only holds the
     * servers of the running test.
     */
    private val standIns = mutableListOf<TeamcityStandIn>()
    private fun tc(vararg builds: String) = teamcity(builds.joinToString()).also { standIns += it }
    private fun <T> stopping(block: () -> T): T = try { block() } finally { standIns.forEach { it.stop() } }
    /**
     * Only the url changes. The mapping keeps its last build, so the next pass continues from
     * there on the new server.
     */
    private fun repoint(s: TeamcityServer, t: TeamcityStandIn) = TeamCityServersResource().update(s.entity.toIdString(), TeamcityServer().apply { url = t.url })
    /**
     * This gives quoted issue ids joined with commas, the form a build's related field is served
     * in.
     */
    private fun related(p: XdProject, vararg n: Int) = n.joinToString { "\"${p.shortName}-$it\"" }
    private fun bundle(f: XdBundleProjectCustomField) = tx { f.entity.getLink("bundle").getLinks("values").map { it.getProperty("name") } }
    private fun link(f: XdBundleProjectCustomField) = "field:" + f.entity.getLink("prototype").getProperty("name")
    private fun field(p: XdProject, f: XdBundleProjectCustomField, n: Int) = tx { issue(p, n).entity.getLinks(link(f)).map { it.getProperty("name") } }
    /**
     * The build type set through TeamcityBuild.get is what the later same-type checks compare
     * against.
     */
    private fun hold(p: XdProject, f: XdBundleProjectCustomField, n: Int, type: String, name: String = "old") = tx {
        val b = BuildsBundleImpl().findOrCreateElement(name, f.entity.getLink("bundle"))
        TeamcityBuild.get(b).buildTypeId = type
        issue(p, n).entity.addLink(link(f), b)
    }
    private fun resolve(p: XdProject, vararg at: Pair<Int, String>) = tx { at.forEach { (n, t) -> issue(p, n).apply { state = "Fixed"; resolved = DateTime.parse(t).millis } } }
    private fun lastBuild(m: TeamcityChangesProcessor) = tx { m.teamcity.lastBuild?.let { Triple(it.id, it.number, it.assembled) } }
    /**
     * Returns the millis of 10:00 UTC on day d, the instant at which served builds are assembled.
     */
    private fun day(d: Int) = DateTime.parse("2024-01-${d}T10:00Z").millis

    @Test
    fun `passes set new builds on the issues of the mapping and apply its command`() = stopping {
        val (p, f) = project("matched", "related", "unresolved")
        val (q, g) = project("other")
        // Issue 1 is resolved recently and issue 2 long ago. Issue 3 stays unresolved.
        resolve(p, 1 to "2024-01-22T09:30Z", 2 to "2023-01-01T00:00Z")
        resolve(q, 1 to "2024-01-22T09:30Z")
        hold(p, f, 2, "Demo_Build")
        // Build 103 relates issues 1 and 2. Build 106 relates issues 2 and 3 and issue 1 of the
        // other project q.
        val rel = mapOf(103 to related(p, 1, 2), 106 to related(p, 2, 3) + "," + related(q, 1))
        fun builds(n: Int) = (101..n).map { build(it, number = "1.$it", related = rel[it] ?: "") }.toTypedArray()
        val s = server(tc(*builds(103)))
        // processMatchingIssues lets the command reach resolved issues that no build names, and
        // the build template is filled with each build's number.
        val m = mapping(p, f, s) { defaultBranchActions!!.apply { processMatchingIssues = true; command = "Fixed in build ${'$'}{build}" } }
        val markers = mutableListOf<Int>()
        // Records the current EventMarker id at each Issue flush, which shows the marker each
        // change was made under.
        val hook = BiConsumer<TransientEntity, TransientEntity> { _, e -> if (e.type == "Issue") markers += EventMarker.currentId() }
        val zone = tx { XdApplicationMetaData.get().defaultTimeZoneId }
        val nobody = TestHost.user("nobody${p.shortName}")
        store.afterFlush += hook
        try {
            tx { XdApplicationMetaData.get().defaultTimeZoneId = "Europe/Berlin" }
            pass(s)
            // 1.101, the oldest build of the first run, is not added. Issue 1 gains 1.103 as a
            // related issue. Issue 2 keeps only old, since it already holds a Demo_Build build.
            assertEquals(listOf("old", "1.102", "1.103") to listOf(listOf("1.103"), listOf("old")), bundle(f) to (1..2).map { field(p, f, it) })
            // Every issue change of the first pass carries the taxidermy marker.
            assertEquals(listOf(context.getBean("teamcityTaxidermyEventMarker", EventMarker::class.java).id), markers)
            pass(s)
            // The first pass is the taxidermy one. After it the flag is off.
            assertFalse(tx { xd(m).buildTaxidermy })
            repoint(s, tc(*builds(106)))
            markers.clear()
            // The next pass runs while the logged-in user is one without any permissions.
            loggedInUser = nobody
            pass(s)
        } finally {
            loggedInUser = admin
            store.afterFlush -= hook
            tx { XdApplicationMetaData.get().defaultTimeZoneId = zone }
        }
        assertEquals(listOf("old") + (102..106).map { "1.$it" }, bundle(f))
        tx {
            val b = f.entity.getLink("bundle").getLinks("values").first { it.getProperty("name") == "1.105" }
            val tb = TeamcityBuild.get(b)
            // The bundle element for 1.105 keeps its assemble instant, server, build id, build
            // type and name. Its branch is null because the build is on the default branch.
            assertEquals(listOf(day(22), s.entity, "105", "Demo_Build", "Build", null), listOf(b.getProperty("assembleDate"), tb.server, tb.buildId, tb.buildTypeId, tb.buildTypeName, tb.branch))
        }
        // 1 and 2 have a build of the type, so only the command adds 1.105 and 1.106
        assertEquals(listOf(listOf("1.103", "1.105"), listOf("old", "1.106"), listOf(), listOf()), (1..3).map { field(p, f, it) } + listOf(field(q, g, 1)))
        // Changes made in the later pass carry the change marker, not the taxidermy one.
        assertEquals(setOf(context.getBean("teamcityChangeEventMarker", EventMarker::class.java).id), markers.toSet())
        assertEquals(Triple(106L, "1.106", day(23)), lastBuild(m))
    }

    @Test
    fun `a build takes the actions of its branch, and a red one only when they process red builds`() = stopping {
        val (p, f) = project("default related", "feature related", "red feature related")
        resolve(p, 1 to "2023-01-01T00:00Z", 2 to "2023-01-01T00:00Z", 3 to "2023-01-01T00:00Z")
        // The builds are 201, green on default; 202, related to issue 1; 203, on branch x and
        // related to issue 2; 204, red on default; and 205, red on x and related to issue 3.
        val s = server(tc(build(201), build(202, related = related(p, 1)), build(203, branch = "x", related = related(p, 2)),
                build(204, status = "FAILURE"), build(205, status = "FAILURE", branch = "x", related = related(p, 3))))
        // The default group processes red builds but not related issues. The feature group
        // processes related issues but not red builds.
        val m = mapping(p, f, s) {
            defaultBranchActions!!.apply { processRelatedIssues = false; processRedBuilds = true }
            featureBranchActions = ActionGroup().apply {
                buildField = defaultBranchActions!!.buildField; processRelatedIssues = true
            }
        }
        pass(s)
        // 201 is the starting point and 205 is skipped as a red feature build, while 204 is kept
        // because the default group processes red builds. elementAt(1) is 203, which records
        // branch x.
        assertEquals(listOf("202", "203", "204") to "x", bundle(f) to tx { TeamcityBuild.get(f.entity.getLink("bundle").getLinks("values").elementAt(1)).branch })
        // Only issue 2 gains a build, from 203. Issue 1's build is on the default branch, whose
        // group does not process related issues.
        assertEquals(listOf(listOf(), listOf("203"), listOf()), (1..3).map { field(p, f, it) })
        // The last build still advances to 205, although that build was not added.
        assertEquals(205L, lastBuild(m)!!.first)
        // without feature branch actions or red builds neither is fetched
        val (p2, f2) = project()
        val s2 = server(tc(build(301), build(302), build(303, branch = "x"), build(304, status = "FAILURE")))
        val m2 = mapping(p2, f2, s2) { featureBranchActions = null }
        pass(s2)
        // 303 and 304 are left out, and the last build stops at 302.
        assertEquals(listOf("302") to 302L, bundle(f2) to lastBuild(m2)!!.first)
    }

    @Test
    fun `builds are read oldest first in pages of 100, at most about 1000 on a first run`() = stopping {
        val (p, f) = project()
        val s = server(tc(*(1..1150).map { build(it) }.toTypedArray()))
        val m = mapping(p, f, s)
        pass(s)
        // A first run reads ten pages of 100 builds. The first build is the starting point, which
        // gives 999 values and a last build of 1000.
        assertEquals(999 to 1000L, bundle(f).size to lastBuild(m)!!.first)
        pass(s)
        // The next pass reads the remaining 150 builds.
        assertEquals(1149 to 1150L, bundle(f).size to lastBuild(m)!!.first)
    }

    @Test
    fun `a multi-value field gains a build of another build type, a single-value one only when empty`() = stopping {
        for (multi in listOf(true, false)) {
            val (p, f) = project("other type", "same type", "empty", multiValue = multi)
            resolve(p, 1 to "2023-01-01T00:00Z", 2 to "2023-01-01T00:00Z", 3 to "2023-01-01T00:00Z")
            // Issue 1 holds a build of another type (old0), and issue 2 holds one of the mapped
            // Demo_Build type (old1).
            listOf("Other_Build", "Demo_Build").forEachIndexed { i, type -> hold(p, f, i + 1, type, "old$i") }
            val s = server(tc(build(401), build(402, related = related(p, 1, 2, 3))))
            mapping(p, f, s)
            pass(s)
            // Issue 1 gains 402 only when the field is multi-value. Issue 2 never does, because it
            // already holds a build of that type. Issue 3 is empty and gains it either way.
            assertEquals(listOf(if (multi) listOf("old0", "402") else listOf("old0"), listOf("old1"), listOf("402")), (1..3).map { field(p, f, it) }, "multi=$multi")
        }
    }

    @Test
    fun `a bad command is reported to the project leader and a failing issue is reverted`() = stopping {
        val (p, f) = project("a", "b", "c")
        resolve(p, 1 to "2023-01-01T00:00Z", 2 to "2023-01-01T00:00Z", 3 to "2023-01-01T00:00Z")
        // The first pass runs against a server with no builds. The builds come after repoint.
        val s = server(tc())
        // Shipped is not a known state, so the command fails on every issue it reaches.
        val m = mapping(p, f, s) { defaultBranchActions!!.command = "State Shipped in \${build}" }
        pass(s)
        repoint(s, tc(build(501), build(502, related = related(p, 1, 2, 3))))
        val failing = tx { issue(p, 2).entity }
        // Only issue 2's flush throws. The test expects that issue alone to be reverted.
        val hook = Consumer<TransientEntity> { if (it == failing) throw IllegalStateException("refused") }
        store.beforeFlush += hook
        try { pass(s) } finally { store.beforeFlush -= hook }
        // Issues 1 and 3 keep 502, while issue 2's field is rolled back.
        assertEquals(listOf(listOf("502"), listOf(), listOf("502")), (1..3).map { field(p, f, it) })
        assertTrue(ChangesProcessorImpl.getLog(m.entity).any { "Failed to set Fixed in Build field" in it && "refused" in it })
        val mails = Outbox.messages.filter { it.subject.endsWith("${p.shortName}-1") }
        assertEquals(1, mails.size)
        with(mails[0]) {
            // The admin receives the report as the project leader.
            assertEquals(admin.entity, recipient)
            val failed = "\"State Shipped in 502 (Unknown state: Shipped in 502)\""
            assertEquals("[TeamCity] The command $failed of the Demo mapping failed on ${p.shortName}-1", subject)
            listOf(s.url!!, failed, "mapping Demo", "issue ${p.shortName}-1.").forEach { assertTrue(it in body, body) }
        }
    }
}
