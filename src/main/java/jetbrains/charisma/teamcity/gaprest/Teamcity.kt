package jetbrains.charisma.teamcity.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import kotlin.reflect.KProperty

/**
 * The TeamCity side of a mapping, a view over its processor: a stored processor's fields, or the
 * values set on a processor that a request made. Those are kept among the processor's own, so they
 * outlive this view.
 */
open class Teamcity(@get:JsonIgnore val processor: TeamcityChangesProcessor) : Entity {

    private val xdEntity: XdTeamcityChangeProcessor?
        get() = processor.stored?.let { processor.xdEntity }

    @Suppress("UNCHECKED_CAST")
    private val values: Map<String, Any?>
        get() = processor.values["teamcity"] as Map<String, Any?>? ?: emptyMap()

    @Suppress("UNCHECKED_CAST")
    private fun set(name: String, value: Any?) {
        (processor.values.getOrPut("teamcity") { HashMap<String, Any?>() } as MutableMap<String, Any?>)[name] = value
    }

    /**
     * Build configurations are fetched through the processor's server.
     */
    var project: TeamcityProject?
        get() = xdEntity.let {
            if (it == null) values["project"] as TeamcityProject? else TeamcityProject(it.teamcityProjectId, it.teamcityProjectName, null, processor)
        }
        set(value) {
            val xd = xdEntity ?: return set("project", value)
            xd.teamcityProjectId = value?.id ?: ""
            xd.teamcityProjectName = value?.name
        }

    var buildConfig: TeamcityBuildConfig?
        get() = xdEntity.let {
            if (it == null) values["buildConfig"] as TeamcityBuildConfig? else TeamcityBuildConfig(it.teamcityBuildTypeId, it.teamcityBuildTypeName)
        }
        set(value) {
            val xd = xdEntity ?: return set("buildConfig", value)
            xd.teamcityBuildTypeId = value?.id ?: ""
            xd.teamcityBuildTypeName = value?.name
        }

    /**
     * The last processed build; null before the first one, and after a reset (id -1).
     */
    var lastBuild: LastBuild?
        get() = xdEntity.let {
            if (it == null) values["lastBuild"] as LastBuild?
            else if (it.teamcityLastBuildId <= 0) null
            else LastBuild(it.teamcityLastBuildId, it.teamcityLastBuildNumber, it.entity.getProperty("teamcityLastBuildAssembled") as Long?)
        }
        set(value) {
            val xd = xdEntity ?: return set("lastBuild", value)
            xd.teamcityLastBuildId = value?.id ?: -1
            xd.teamcityLastBuildNumber = value?.number
            xd.entity.setProperty("teamcityLastBuildAssembled", value?.assembled)
        }

    override fun provides(property: KProperty<*>): Boolean = xdEntity != null || property.name in values

    /**
     * Copies the project and the build configuration; the last build only moves by processing or
     * by the processor's reset.
     */
    override fun updateFrom(that: Entity) {
        apply(this, that, Teamcity::project)
        apply(this, that, Teamcity::buildConfig)
    }

    class LastBuild(val id: Long, val number: String?, val assembled: Long?)
}
