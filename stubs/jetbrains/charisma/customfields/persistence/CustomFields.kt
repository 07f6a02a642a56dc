// Stand-in of the host (issue tracker): custom fields. A prototype (name, typeName) is shared by
// projects; a project's field (entity type ProjectCustomField or a subtype) links the prototype and
// the project, and the project keeps its fields in link "fields".
package jetbrains.charisma.customfields.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp

class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdCustomFieldPrototype>("CustomFieldPrototype") {
        /** The prototype of that name, else a new one of the type. */
        fun findOrNew(name: String, typeName: String) =
                filter { it.name eq name }.firstOrNull() ?: new { this.name = name; this.typeName = typeName }
    }

    var name by xdRequiredStringProp()
    var typeName by xdRequiredStringProp()
}

open class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdProjectCustomField>("ProjectCustomField")

    var prototype by xdLink0_1(XdCustomFieldPrototype)
    var project by xdLink0_1(XdProject)
}

val XdProject.fields: XdQuery<XdProjectCustomField> get() = XdMutableQuery(XdProjectCustomField, entity, "fields")

/** The project's field of the prototype, or null. */
fun getProjectCustomField(project: XdProject, prototype: XdCustomFieldPrototype): XdProjectCustomField? =
        project.fields.asSequence().firstOrNull { it.prototype == prototype }
