// Stand-in of the host (issue tracker): the schedule settings of an integration, one entity per type.
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdRequiredStringProp

open class XdTriggerSettings(entity: Entity) : XdEntity(entity) {
    /** Spring's 6-field cron expression. */
    var cronExpression by xdRequiredStringProp()
}

abstract class XdTriggerSettingsType<T : XdTriggerSettings>(entityTypeName: String) : XdEntityType<T>(entityTypeName) {
    /** The settings entity, made on first use to run every 5 minutes. */
    @Synchronized
    fun get(): T = all().firstOrNull() ?: new { cronExpression = "0 0/5 * * * ?" }
}
