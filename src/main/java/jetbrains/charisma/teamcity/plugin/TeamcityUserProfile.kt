package jetbrains.charisma.teamcity.plugin

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistence.user.profile.SecuredUserProfile
import jetbrains.charisma.persistent.security
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.integration.build.BuildMethods
import jetbrains.youtrack.integration.vcs.VcsMethods
import jetbrains.youtrack.persistent.XdUser
import kotlin.reflect.KProperty
import kotlinx.dnq.toXd

@RestPublic
open class TeamcityUserProfile(@get:JsonIgnore val profile: Entity? = null) : DelegateProvider<TeamcityUserProfile>(), SecuredUserProfile {

    /**
     * The value is stored in the profile entity, not in this object, so every read and write goes
     * through it.
     */
    private val fixInBuildNotificationsEnabledDelegate: Delegate = delegate {
        object : PropertyDelegate<TeamcityUserProfile, Boolean>() {
            override fun getValue(thisRef: TeamcityUserProfile, property: KProperty<*>): Boolean =
                BuildMethods.isFixInBuildNotificationsEnabled(profile)

            override fun setValue(thisRef: TeamcityUserProfile, property: KProperty<*>, value: Boolean) {
                BuildMethods.setFixInBuildNotificationsEnabled(profile, value)
            }
        }
    }

    private val isCCCNotificationsEnabledDelegate: Delegate = delegate {
        object : PropertyDelegate<TeamcityUserProfile, Boolean>() {
            override fun getValue(thisRef: TeamcityUserProfile, property: KProperty<*>): Boolean =
                VcsMethods.isCCCNotificationsEnabled(profile)

            override fun setValue(thisRef: TeamcityUserProfile, property: KProperty<*>, value: Boolean) {
                VcsMethods.setCCCNotificationsEnabled(profile, value)
            }
        }
    }

    override val id: String
        get() = profile!!.toIdString()

    var fixInBuildNotificationsEnabled: Boolean by fixInBuildNotificationsEnabledDelegate

    var isCCCNotificationsEnabled: Boolean by isCCCNotificationsEnabledDelegate

    @get:JsonIgnore
    override val user: XdUser
        get() = (profile?.getLink("user") ?: security.guest).toXd()

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        // A null profile or one with no user link resolves to the guest, so this check rejects
        // updates for both before any setter writes through the profile.
        if (user.entity == security.guest) throw LocalizedBadRequestException("UserProfile.cant_update_immutable_profile")
        // Only these two properties are taken from that.
        apply(that, TeamcityUserProfile::isCCCNotificationsEnabled)
        apply(that, TeamcityUserProfile::fixInBuildNotificationsEnabled)
    }
}
