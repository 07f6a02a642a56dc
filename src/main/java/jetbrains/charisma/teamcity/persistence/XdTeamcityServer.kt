/*
 * Stores a TeamCity server connection as an entity, with socket and read timeouts and a required
 * login and password. It passes enablement checks, user resolution and build links to the legacy
 * type returned by getMpsType. New servers are created through the companion, which sets defaults
 * before the caller's initializer runs.
 */
package jetbrains.charisma.teamcity.persistence

import jetbrains.buildServer.server.rest.data.UserRef
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdRequiredStringProp

open class XdTeamcityServer(entity: Entity) : XdVcsServer(entity) {

    companion object : XdLegacyEntityType<TeamcityServerImpl, XdTeamcityServer>() {
        override fun new(init: XdTeamcityServer.() -> Unit): XdTeamcityServer {
            // new servers start enabled with default timeouts
            return super.new {
                enabled = true
                socketTimeOut = TeamcityServerImpl.MAX_TIMEOUT
                readTimeOut = TeamcityServerImpl.MAX_TIMEOUT
                // Runs after the defaults, so the caller's initializer can override the enabled
                // flag and both timeouts.
                init()
            }
        }
    }

    var socketTimeOut by xdIntProp()
    var readTimeOut by xdIntProp()
    var login by xdRequiredStringProp()
    var password by xdRequiredStringProp()

    val isEnabled: Boolean
        get() = getMpsType(this).isEnabled(entity)

    fun resolveUser(mapping: XdTeamcityChangeProcessor, username: String?, userRef: UserRef?): Pair<XdUser?, XdNoUserReason?> {
        val result = getMpsType(this).resolveUser(mapping.entity, username, userRef, entity)
        // The legacy call returns a pair. Each side is wrapped as an entity only when it is
        // non-null, so either side of the returned pair can be null.
        val user = result._0()?.toXd<XdUser>()
        val error = result._1()?.toXd<XdNoUserReason>()
        return user to error
    }

    fun getBuildHref(buildId: Long): String? {
        // Returns whatever the legacy type produces for this server and build id, which may be
        // null.
        return getMpsType(this).getBuildHref(buildId, entity)
    }

}
