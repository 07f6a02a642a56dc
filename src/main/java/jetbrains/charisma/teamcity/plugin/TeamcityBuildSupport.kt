/*
 * Builds the web link to a TeamCity build page by resolving the build's server and letting that
 * server form the URL from the build id.
 */
package jetbrains.charisma.teamcity.plugin

import jetbrains.charisma.customfields.plugin.BuildDecorator
import jetbrains.charisma.teamcity.persistence.TeamcityBuild
import jetbrains.charisma.teamcity.persistence.XdTeamcityServer
import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.toXd

import org.springframework.stereotype.Service

@Service("buildSupport")
class TeamcityBuildSupport : BuildDecorator {
    override fun getBuildLink(entity: Entity): String? {
        val build = TeamcityBuild.get(entity)

        val server = build.server?.toXd<XdTeamcityServer>() ?: return null

        // A build without a server and a build on a disabled server both return null, meaning no
        // link.
        if (!server.isEnabled) return null

        val buildId = build.buildId

        return server.getBuildHref(buildId.toLong())
    }
}
