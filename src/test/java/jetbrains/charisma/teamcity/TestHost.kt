/*
 * Boots the host with the TeamCity plugin once, on first use, and provides the helpers the tests
 * build their data with. These cover users, projects with a build field, a TeamcityStandIn fed
 * from a JSON file, servers and mappings created through the plugin's REST resources, and one
 * scheduled pass. The helpers that need the host go through context or tx first, so whichever runs
 * first triggers the boot, the admin login and the trigger update. All data then stays in the one
 * store for the rest of the run, and serial keeps project names unique.
 */
package jetbrains.charisma.teamcity

import jetbrains.buildServer.standin.TeamcityStandIn
import jetbrains.charisma.customfields.complex.build.BuildProjectCustomField
import jetbrains.charisma.customfields.complex.build.addBuildField
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.teamcity.gaprest.*
import jetbrains.charisma.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.charisma.teamcity.persistence.XdTeamcityServer
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.host.HostBoot
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import java.nio.file.Files

/** The host booted once with the plugin, as the host loads it, and the data the tests share. */
object TestHost {
    /**
     * The admin gets every Permission and stays the logged-in user unless a test switches users
     * and restores it.
     */
    val context by lazy {
        HostBoot.start(TeamcityPluginConfiguration::class.java).also {
            adminUser = store.transactional { newUser("admin", Permission.values()) }
            loggedInUser = adminUser
            // no scheduled pass runs during the tests
            TeamcityTriggerResource().update(TeamcityServerSettings().apply { cronExpression = "0 0 0 1 1 ?" })
        }
    }
    /**
     * Looked up on each access rather than cached.
     */
    val store: TransientEntityStore get() = TransientEntityStore.getInstance()
    private lateinit var adminUser: XdUser
    /**
     * Reading context first makes sure the lateinit adminUser is set before it is returned.
     */
    val admin: XdUser get() = context.let { adminUser }
    /**
     * Numbers projects P1, P2 and so on across all tests, keeping short names unique in the shared
     * store.
     */
    private var serial = 0

    /**
     * Touching context makes sure the host is booted before the store is used.
     */
    fun <T> tx(block: () -> T): T = context.let { store.transactional { block() } }

    fun user(login: String, vararg permissions: Permission, email: String = "$login@example.com"): XdUser =
            tx { newUser(login, permissions, email) }

    /**
     * Grants each permission globally. Its callers run it inside a transaction.
     */
    private fun newUser(login: String, permissions: Array<out Permission>, email: String = "$login@example.com") =
            XdUser.new { this.login = login; this.email = email }.also { u -> permissions.forEach { security.grant(u.entity, it) } }

    /** A new project (leader: admin) with a build field and the issues named by their summaries. */
    fun project(vararg issues: String, multiValue: Boolean = true): Pair<XdProject, XdBundleProjectCustomField> = tx {
        // Each call takes the next serial; for example, the third project is P3, named Project 3.
        val project = XdProject.new { shortName = "P${++serial}"; name = "Project $serial"; leader = admin }
        // The field name depends on multiValue, so the single-value field gets a name of its own.
        val field = project.addBuildField(if (multiValue) "Fixed in build" else "Fixed in build once", multiValue)
        issues.forEach { XdIssue.new { this.project = project; summary = it } }
        project to field
    }

    /**
     * Looks the issue up by its id, the short name and number, for example P3-1.
     */
    fun issue(project: XdProject, n: Int): XdIssue = tx { jetbrains.charisma.persistent.IssueImpl.fromId("${project.shortName}-$n").toXd() }

    /**
     * A TeamCity stand-in serving projects Demo (build type Demo_Build) and users alice, bob; the
     * builds and changes are JSON arrays' items.
     */
    fun teamcity(builds: String = "", changes: String = "", users: String = USERS, version: String = "2017.2", port: Int = 0): TeamcityStandIn {
        // The TeamCity content is written to a temp file, which TeamcityStandIn.start then serves.
        val file = Files.createTempFile("teamcity", ".json")
        // The version is split at its dot, so 2017.2 gives major 2017 and minor 2. Builds, changes
        // and users go in raw inside their arrays, so callers join items with commas. The archived
        // Old project lets tests check that it is skipped.
        Files.writeString(file, """{"login": "admin", "password": "secret", "server": {"versionMajor": ${version.substringBefore('.')}, "versionMinor": ${version.substringAfter('.')}},
            "projects": [{"id": "_Root", "name": "Root", "description": ""},
                         {"id": "Demo", "name": "Demo", "description": "The demo", "parentProjectId": "_Root"},
                         {"id": "Old", "name": "Old", "description": "", "parentProjectId": "_Root", "archived": true}],
            "vcs-roots": [{"id": "Git", "name": "git"}],
            "buildTypes": [{"id": "Demo_Build", "name": "Build", "projectId": "Demo", "vcsRootIds": ["Git"]}],
            "builds": [$builds], "changes": [$changes], "users": [$users]}""")
        return TeamcityStandIn.start(file, port)
    }

    const val USERS = """{"id": 1, "username": "alice", "email": "alice@example.com"}, {"id": 2, "username": "bob", "email": "bob@example.com"}"""

    /**
     * day defaults to id % 28 + 1, so 101 gives 17 + 1 = 18, and it is padded to two digits.
     * branchName is written only when branch is given.
     */
    fun build(id: Int, number: String = "$id", status: String = "SUCCESS", branch: String? = null, day: Int = id % 28 + 1, related: String = "") =
            """{"id": $id, "number": "$number", "buildTypeId": "Demo_Build", "status": "$status", ${branch?.let { "\"branchName\": \"$it\", " } ?: ""}
               "startDate": "202401${"%02d".format(day)}T100000+0000", "finishDate": "202401${"%02d".format(day)}T101000+0000", "relatedIssues": [$related]}"""

    /**
     * The version is v plus the id, and userId is omitted when null. Every change gets the same
     * date unless the caller edits the text.
     */
    fun change(id: Int, comment: String, userId: Int? = 1, username: String = "alice") =
            """{"id": $id, "version": "v$id", "vcsRootId": "Git", "username": "$username", ${userId?.let { "\"userId\": $it, " } ?: ""}
               "date": "20240101T090000+0000", "comment": "$comment", "files": ["a.txt"]}"""

    /**
     * Creates an enabled server through the REST resource, with the login and default password
     * that the JSON file accepts.
     */
    fun server(standIn: TeamcityStandIn, password: String = "secret"): TeamcityServer =
            context.let { TeamCityServersResource() }.create(TeamcityServer().apply { url = standIn.url; login = "admin"; this.password = password; enabled = true }) as TeamcityServer

    /** A mapping of the project to Demo_Build, its default group setting the field; configure changes the body. */
    fun mapping(project: XdProject, field: XdBundleProjectCustomField, server: TeamcityServer,
                configure: TeamcityChangesProcessor.() -> Unit = {}): TeamcityChangesProcessor =
            context.getBean(ProjectTeamcityChangesProcessorsResource::class.java).create(project, TeamcityChangesProcessor().apply {
                teamcity.project = TeamcityProject("Demo", "Demo")
                teamcity.buildConfig = TeamcityBuildConfig("Demo_Build", "Build")
                enabled = true
                // The default group adds each build to the field and processes related issues but
                // not matching ones.
                defaultBranchActions = ActionGroup().apply {
                    buildField = BuildProjectCustomField().apply { id = field.entity.toIdString() }
                    addEachBuild = true; processMatchingIssues = false; processRelatedIssues = true
                }
                // configure runs last, so it can override any default set here.
                configure()
            }, server) as TeamcityChangesProcessor

    /** One scheduled pass of this server, as the scheduling runs it. */
    fun pass(server: TeamcityServer) = tx { server.entity.toXd<XdTeamcityServer>().process() }

    fun xd(mapping: TeamcityChangesProcessor): XdTeamcityChangeProcessor = tx { mapping.entity.toXd() }
}
