// Stand-in of the host (issue tracker): a project's custom field whose values are the elements of a
// bundle (link "bundle"; the bundle's elements in its link "values").
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntityType

open class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdEntityType<XdBundleProjectCustomField>("BundleProjectCustomField")

    val bundle: Entity? get() = entity.getLink("bundle")
}
