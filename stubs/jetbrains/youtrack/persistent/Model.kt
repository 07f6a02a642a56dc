// Stand-in of the host (issue tracker): the Kotlin classes of the tracker model: users (each with a
// profile), projects (shortName, name, leader, custom fields in link "fields"), issues
// ("SHORT-n"; state, resolved and updated times; field values in links "field:<name>") and the
// application's settings entity.
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdPropertyDelegate
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdUser(entity: Entity) : XdEntity(entity) {
    /** A new user gets its profile. */
    companion object : XdEntityType<XdUser>("User") {
        override fun new(init: XdUser.() -> Unit) = super.new { UserImpl.addProfile(entity); init() }
    }

    var login by xdRequiredStringProp()
    var email by xdStringProp()
}

open class XdSuperUser(entity: Entity) : XdUser(entity)

class XdUserProfile(entity: Entity) : XdEntity(entity)

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdProject>("Project")

    var shortName by xdRequiredStringProp()
    var name by xdRequiredStringProp()
    var leader by xdLink0_1(XdUser)
}

class XdIssue(entity: Entity) : XdEntity(entity) {
    /** A new issue gets the next number in its project and the time as its updated time. */
    companion object : XdEntityType<XdIssue>("Issue") {
        override fun new(init: XdIssue.() -> Unit) = super.new {
            init()
            numberInProject = 1 + (all().asSequence().filter { it.project == project && it != this }.maxOfOrNull { it.numberInProject } ?: 0)
            updated = System.currentTimeMillis()
        }
    }

    var project by xdLink1(XdProject)
    var numberInProject by xdLongProp()
    var summary by xdStringProp()
    var state by xdStringProp()
    var resolved by XdPropertyDelegate<Long?>(null) { it as Long? }
    var updated by xdLongProp()
    val idReadable get() = "${project.shortName}-$numberInProject"
}

class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    /** get(): the one settings entity, made on first use. */
    companion object : XdEntityType<XdApplicationMetaData>("ApplicationMetaData") {
        @Synchronized
        fun get() = all().firstOrNull() ?: new()
    }

    var defaultTimeZoneId by xdStringProp()
}

/** Copies a plugin's data when a project is cloned, after what its prerequisites name. */
interface ProjectCloneHandler {
    enum class Prerequisites { CLONED_CUSTOM_FIELDS }

    val prerequisites: Prerequisites
    fun clone(source: XdProject, target: XdProject)
}
