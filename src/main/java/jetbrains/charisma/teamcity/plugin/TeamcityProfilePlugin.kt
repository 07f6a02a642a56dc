/*
 * Registers a user profile section named "teamcity", built by wrapping the entity linked as
 * "profile" from the user's entity in a TeamcityUserProfile.
 */
package jetbrains.charisma.teamcity.plugin

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistence.user.profile.UserProfile
import jetbrains.charisma.persistence.user.profile.UserProfilePlugin

import org.springframework.stereotype.Service

@Service
open class TeamcityProfilePlugin : UserProfilePlugin {
    override val name: String = "teamcity"

    override fun get(resource: User): UserProfile = TeamcityUserProfile(resource.entity.getLink("profile"))
}
