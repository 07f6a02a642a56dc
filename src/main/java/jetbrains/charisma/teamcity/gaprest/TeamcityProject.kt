/*
 * Wraps one TeamCity project as a REST entity whose id and name are required strings taken from
 * the constructor. Description, archived and parentProjectId are read from the fetched Project
 * data on each access. Build configurations are loaded through the rest supplier whenever they are
 * read.
 */
package jetbrains.charisma.teamcity.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.buildServer.server.rest.data.Project
import jetbrains.charisma.teamcity.rest.TeamcityRest
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.string_required
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException

open class TeamcityProject(id: String? = null, name: String? = null, val data: Project? = null,
                           @JsonIgnore val rest: (() -> TeamcityRest)? = null) : DelegateProvider<Entity>() {

    open var id: String by string_required { id }

    var name: String by string_required { name ?: "" }

    open val description: String
        get() = data().description

    open val archived: Boolean
        get() = data().archived

    open val parentProjectId: String?
        get() = data().parentProjectId

    /**
     * Each read queries TeamCity again and needs the rest supplier; a missing build type list
     * becomes an empty list.
     */
    @Suppress("SpellCheckingInspection")
    val buildConfigs: List<TeamcityBuildConfig>
        get() = rest!!().getBuildTypes(id).buildTypes
                ?.map { TeamcityBuildConfig(it.id, it.name) } ?: emptyList()


    /**
     * Without fetched data, each data-backed getter fails with a localized bad-request error
     * rather than returning null.
     */
    private fun data(): Project = data ?: throw LocalizedBadRequestException("TeamcityProject.teamcity_project_not_fetched_from_TeamCity")
}
