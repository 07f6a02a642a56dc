/*
 * Exposes a stored action group as a REST entity. Its four flags and its command and query strings
 * are mapped through library property delegates. The buildField link is converted by hand between
 * the REST wrapper and the stored bundle field. updateFrom copies these values from an incoming
 * entity, and the access checks defer to the linked changes processor.
 */
package jetbrains.charisma.teamcity.gaprest

import jetbrains.charisma.customfields.complex.build.BuildProjectCustomField
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.teamcity.persistence.XdActionGroup
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import kotlin.reflect.KProperty
import kotlinx.dnq.toXd

open class ActionGroup : XdDatabaseEntity(), Secured {
    /**
     * Retypes the underlying entity as XdActionGroup on every read, so nothing is cached here; the
     * custom buildField delegate below converts the same way.
     */
    override val xdEntity: XdActionGroup
        get() = entity.toXd()

    var processRedBuilds by boolean()

    var processMatchingIssues by boolean()

    var processRelatedIssues by boolean()

    var addEachBuild by boolean()

    var command by string()

    var query by string()

    /**
     * Link to the owning changes processor, resolved through the directed helper. canAccess and
     * canUpdate read it, but updateFrom never copies it, so an update cannot move a group to
     * another processor.
     */
    var buildProcessor: TeamcityChangesProcessor? by directed(TeamcityChangesProcessor::class)

    /**
     * Hand-written link delegate, needed because the stored field is an XdBundleProjectCustomField
     * while the REST side uses the BuildProjectCustomField wrapper.
     */
    var buildField: BuildProjectCustomField? by nullableDelegate {
        object : LinkDelegate<ActionGroup, BuildProjectCustomField>(LinkMetaData("buildField")) {
            override fun getValue(thisRef: ActionGroup, property: KProperty<*>): BuildProjectCustomField? {
                // Wraps the stored field's entity as a BuildProjectCustomField through
                // XodusDatabase.wrap; if no field is set, it returns null.
                return (this@ActionGroup.entity.toXd<XdActionGroup>().buildField)?.let { XodusDatabase.wrap(BuildProjectCustomField::class.java, it.entity) }
            }

            override fun setValue(thisRef: ActionGroup, property: KProperty<*>, value: BuildProjectCustomField?) {
                // Stores the wrapper's underlying entity retyped as XdBundleProjectCustomField; a
                // null value, or a value whose entity is null, clears the link.
                this@ActionGroup.entity.toXd<XdActionGroup>().buildField = value?.entity?.toXd<XdBundleProjectCustomField>()
            }

        }
    }

    /**
     * Copies the four flags, command and query with apply, then the buildField link with
     * applyLink; buildProcessor is left as it is.
     */
    override fun updateFrom(that: Entity) {
        apply(this, that, ActionGroup::processRedBuilds)
        apply(this, that, ActionGroup::processMatchingIssues)
        apply(this, that, ActionGroup::processRelatedIssues)
        apply(this, that, ActionGroup::addEachBuild)
        apply(this, that, ActionGroup::command)
        apply(this, that, ActionGroup::query)
        applyLink(this, that, ActionGroup::buildField)
    }

    // Access follows the owning processor; a group without one is unrestricted
    override fun canAccess(): Boolean = buildProcessor?.canAccess() ?: true
    override fun canUpdate(): Boolean = buildProcessor?.canUpdate() ?: true
}
