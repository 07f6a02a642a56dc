/*
 * A Spring service that runs when a project custom field is replaced. It repoints every action
 * group whose build field is the old field to the new field.
 */
package jetbrains.charisma.teamcity.persistence.handlers

import jetbrains.charisma.customfields.common.CustomFieldReplaceHandler
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.teamcity.persistence.XdActionGroup
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.springframework.stereotype.Service

@Service
class TeamcityCustomFieldReplaceHandler : CustomFieldReplaceHandler {

    override fun processReplace(old: XdProjectCustomField, current: XdProjectCustomField) {
        XdActionGroup
                .filter { it.buildField eq old }
                .asSequence().forEach {
                    // The cast throws ClassCastException when the replacement field is not a
                    // bundle project custom field.
                    it.buildField = current as XdBundleProjectCustomField
                }
    }
}
