// Stand-in of the host (issue tracker): making a build field of a project (entity type
// BuildProjectCustomField, a BundleProjectCustomField, a ProjectCustomField) with its BuildsBundle.
package jetbrains.charisma.customfields.complex.build

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd

/** Adds a field of the prototype named so (made when missing: typeName "build[*]" or "build") with a new bundle. */
fun XdProject.addBuildField(name: String, multiValue: Boolean = true): XdBundleProjectCustomField {
    val store = XdModel.store
    store.setSupertype("BuildProjectCustomField", "BundleProjectCustomField")
    store.setSupertype("BundleProjectCustomField", "ProjectCustomField")
    val prototype = XdCustomFieldPrototype.findOrNew(name, if (multiValue) "build[*]" else "build")
    val bundle = store.newEntity("BuildsBundle").apply { setProperty("name", "$shortName: $name") }
    val field = store.newEntity("BuildProjectCustomField")
    field.setLink("prototype", prototype.entity)
    field.setLink("project", entity)
    field.setLink("bundle", bundle)
    entity.addLink("fields", field)
    return field.toXd()
}
