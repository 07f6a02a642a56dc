// Stand-in of the host (issue tracker): told when a project's custom field is replaced by another.
package jetbrains.charisma.customfields.common

import jetbrains.charisma.customfields.persistence.XdProjectCustomField

interface CustomFieldReplaceHandler {
    fun processReplace(old: XdProjectCustomField, current: XdProjectCustomField)
}
