// Stand-in of the host (issue tracker): notification cases (kinds of notifications a user gets),
// their groups, headers and the data their templates render.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity

enum class NotificationComponentType { EMAIL_SUBJECT, EMAIL_BODY, JABBER_BODY }

open class NotificationGroup

interface NotificationHeader {
    fun getValue(): String
    fun getAlias(): String
}

/** The model the templates render. */
class NotificationData {
    val values = mutableMapOf<String, Any?>()

    fun set(key: String, value: Any?) {
        values[key] = value
    }
}

/** A kind of notification: its templates (file names under templates/), group, header and variables. */
abstract class AbstractNotificationCase(id: String, titleKey: String, descriptionKey: String) {
    open val parent: NotificationGroup? get() = null
    abstract val header: NotificationHeader
    abstract fun getTemplateId(type: NotificationComponentType): String
    /** Fills the data for a preview of the notification about ctxIssue to recipient. */
    abstract fun extendWithTestData(data: NotificationData, ctxIssue: Entity, recipient: Entity)
    abstract val availableVariables: Set<String>
}
