/*
 * Defines a persistent entity owned by a TeamCity change processor. It holds four boolean flags,
 * optional command and query strings, and an optional bundle custom field. assertMatchesProject
 * checks that field against a project's fields.
 */
package jetbrains.charisma.teamcity.persistence

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.teamcity.action.ActionGroupImpl
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.contains
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

open class XdActionGroup(entity: Entity) : XdEntity(entity) {

    companion object : XdLegacyEntityType<ActionGroupImpl, XdActionGroup>()

    /**
     * A required link: deleting the processor cascades and deletes this group too.
     */
    var buildProcessor: XdTeamcityChangeProcessor by xdLink1(XdTeamcityChangeProcessor, onTargetDelete = OnDeletePolicy.CASCADE)
    var processRedBuilds: Boolean by xdBooleanProp()
    var processMatchingIssues: Boolean by xdBooleanProp()
    var processRelatedIssues: Boolean by xdBooleanProp()
    var addEachBuild: Boolean by xdBooleanProp()
    var command: String? by xdStringProp(true)
    var query: String? by xdStringProp(true)
    /**
     * An optional link: deleting the target field only clears this link and keeps the group.
     */
    var buildField: XdBundleProjectCustomField? by xdLink0_1(XdBundleProjectCustomField, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Does nothing when buildField is null. If the project's fields do not contain the field, it
     * throws ConstraintsValidationException wrapping a localized user error tied to this entity.
     */
    fun assertMatchesProject(project: XdProject) {
        buildField?.let {
            if (!project.fields.contains(it)) {
                throw ConstraintsValidationException(
                        UserConstraintValidationException(localizer.localizedMsg("XdActionGroup.bad_build_field"), entity))
            }
        }
    }

}
