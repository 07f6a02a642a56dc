package jetbrains.charisma.teamcity.gaprest

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.string_required

/**
 * A TeamCity build configuration (build type), as fetched from TeamCity or named by a mapping.
 */
open class TeamcityBuildConfig(id: String? = null, name: String? = null) : DelegateProvider<Entity>() {

    open var id: String by string_required { id }

    /**
     * A null name reads as an empty string.
     */
    var name: String by string_required { name ?: "" }
}
