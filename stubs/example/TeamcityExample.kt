// Stand-in of the host (issue tracker): the example does the host's part. It boots the host with the
// plugin, starts the TeamCity stand-in on the data file given as its argument, makes a project with
// a build field, a leader and issues, registers a server and a mapping through the plugin's
// resources, runs one scheduled pass and prints what changed.
package example

import jetbrains.buildServer.standin.TeamcityStandIn
import jetbrains.charisma.customfields.complex.build.BuildProjectCustomField
import jetbrains.charisma.customfields.complex.build.addBuildField
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.teamcity.TeamcityPluginConfiguration
import jetbrains.charisma.teamcity.gaprest.*
import jetbrains.charisma.teamcity.scheduling.TeamcityWatchNewSuccessBuildScheduling
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.api.notifications.Outbox
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.host.HostBoot
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence
import org.joda.time.DateTime
import java.nio.file.Paths

object TeamcityExample {
    @JvmStatic
    fun main(args: Array<String>) {
        val context = HostBoot.start(TeamcityPluginConfiguration::class.java)
        val standIn = TeamcityStandIn.start(Paths.get(args[0]), 0)
        val store = TransientEntityStore.getInstance()
        lateinit var fixedInBuild: XdBundleProjectCustomField
        val project = store.transactional {
            val admin = XdUser.new { login = "admin"; email = "admin@example.com" }
            listOf(Permission.ADMIN_UPDATE_APP, Permission.UPDATE_PROJECT, Permission.READ_PROJECT).forEach { security.grant(admin.entity, it) }
            loggedInUser = admin
            XdUser.new { login = "alice"; email = "alice@example.com" }
            XdProject.new { shortName = "DEMO"; name = "Demo"; leader = admin }.also {
                fixedInBuild = it.addBuildField("Fixed in build")
                XdIssue.new { this.project = it; summary = "The parser crashes"; state = "Fixed"; resolved = DateTime.parse("2024-01-05T12:00Z").millis }
                XdIssue.new { this.project = it; summary = "The state is lost on restart" }
                XdIssue.new { this.project = it; summary = "A slow start" }
            }
        }
        val server = TeamCityServersResource().create(TeamcityServer().apply {
            url = standIn.url; login = "admin"; password = "secret"; enabled = true
        }) as TeamcityServer
        val mappings = context.getBean(ProjectTeamcityChangesProcessorsResource::class.java)
        mappings.create(project, TeamcityChangesProcessor().apply {
            teamcity.project = TeamcityProject("Demo", "Demo")
            teamcity.buildConfig = TeamcityBuildConfig("Demo_Build", "Build")
            enabled = true
            defaultBranchActions = ActionGroup().apply {
                addEachBuild = true; processMatchingIssues = true; processRelatedIssues = true; command = "State Verified"
                buildField = BuildProjectCustomField().apply { id = fixedInBuild.entity.toIdString() }
            }
        }, server)

        store.transactional { context.getBean(TeamcityWatchNewSuccessBuildScheduling::class.java).execute() }

        store.transactional {
            XdIssue.all().asSequence().forEach { issue ->
                val builds = issue.entity.getLinks("field:Fixed in build").map { it.getProperty("name") }
                println("${issue.idReadable} ${issue.summary} [${issue.state ?: "Submitted"}] Fixed in build: $builds")
                store.getAll("VcsChange").filter { it.getLink("issue") == issue.entity }.forEach {
                    println("  change ${it.getProperty("version")} by ${it.getLink("user")?.getProperty("login") ?: it.getLink("noUserReason")?.getProperty("__ENUM_CONST_NAME__")}: ${it.getProperty("comment")}")
                }
            }
        }
        Outbox.messages.forEach { println("Outbox: $it") }
        standIn.stop()
        context.close()
    }
}
