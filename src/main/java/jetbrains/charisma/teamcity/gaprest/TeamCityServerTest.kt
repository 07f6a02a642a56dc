/*
 * Singleton REST entity that pairs a TeamCity server with an optional error message string.
 */
package jetbrains.charisma.teamcity.gaprest

import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class TeamCityServerTest : SingletonEntity() {

    var server: TeamcityServer by delegate()

    var errorMessage: String? by string()
}
