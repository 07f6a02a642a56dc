/*
 * Models a TeamCity user as a super-user entity. The companion ties it to the legacy
 * TeamcityUserImpl type and wraps raw entities directly in this class.
 */
package jetbrains.charisma.teamcity.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdSuperUser
import kotlinx.dnq.XdNaturalWrapper

class XdTeamcityUser(entity: Entity) : XdSuperUser(entity) {

    companion object : XdLegacyEntityType<TeamcityUserImpl, XdTeamcityUser>(), XdNaturalWrapper<XdTeamcityUser> {
        override fun naturalWrap(entity: Entity): XdTeamcityUser = XdTeamcityUser(entity)
    }

}
