/*
 * Exposes a TeamCity server connection as a VCS server backed by the persisted XdTeamcityServer
 * entity, paired with TeamcityChangesProcessor and a build configuration mapping class. Login and
 * both timeouts go through VcsServer.securityFilter. An update first copies the base server
 * fields, then four connection properties from the other entity.
 */
package jetbrains.charisma.teamcity.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl
import jetbrains.charisma.teamcity.persistence.XdTeamcityServer
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.integration.gaprest.VcsServer

import kotlin.reflect.KClass

import kotlinx.dnq.toXd

open class TeamcityServer : VcsServer<TeamcityChangesProcessor>() {
    override fun getXdEntity(): XdTeamcityServer {
        return entity.toXd()
    }

    /**
     * Marked final so subclasses can still swap the mapping class but not the changes processor.
     */
    final override fun changesProcessorClass(): KClass<TeamcityChangesProcessor> = TeamcityChangesProcessor::class

    open fun changesProcessorMpsClass(): KClass<TeamcityBuildConfMappingImpl> = TeamcityBuildConfMappingImpl::class

    var login by string().filter(VcsServer.securityFilter)

    // password can be written through REST but is never returned
    @get:JsonIgnore @set:JsonProperty var password by string()

    var socketTimeOut: Int by integer().filter(VcsServer.securityFilter)
    var readTimeOut: Int by integer().filter(VcsServer.securityFilter)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // The password is in this list too, so updates take a newly written password even though
        // reads never return it.
        listOf(TeamcityServer::login, TeamcityServer::password, TeamcityServer::socketTimeOut, TeamcityServer::readTimeOut).forEach {
            apply(that, it)
        }
    }
}
