// Stand-in of the host (issue tracker): the profiles that plugins add to a user's.
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.persistent.XdUser

interface UserProfile : Entity {
    val id: String
    val user: XdUser
}

/** A profile that checks in updateFrom whether it may be changed. */
interface SecuredUserProfile : UserProfile

/** A plugin's part of the user profile, under its name. */
interface UserProfilePlugin {
    val name: String
    fun get(resource: User): UserProfile
}
