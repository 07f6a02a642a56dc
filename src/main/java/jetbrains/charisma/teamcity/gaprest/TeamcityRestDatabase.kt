/*
 * Holds a TeamcityRest client and also acts as its supplier. all() drops archived projects and
 * passes itself to each project so it can fetch build configurations later.
 */
package jetbrains.charisma.teamcity.gaprest

import jetbrains.charisma.teamcity.rest.TeamcityRest

import kotlin.sequences.Sequence

class TeamcityRestDatabase(val rest: TeamcityRest) : () -> TeamcityRest {
    override fun invoke() = rest

    fun all(): Sequence<TeamcityProject> =
            rest.projectsList.filter { !it.archived }.map { TeamcityProject(it.id, it.name, it, this) }.asSequence()
}
