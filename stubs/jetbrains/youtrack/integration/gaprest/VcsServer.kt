// Stand-in of the host (issue tracker): the REST entities of a VCS server and of trigger settings.
package jetbrains.youtrack.integration.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.ssl.keystore.StorageEntry
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.SecurityFilter
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.integration.persistence.XdTriggerSettings
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlin.reflect.KClass
import jetbrains.gap.resource.Entity as GEntity

/** A VCS server; T is the REST class of its processors. */
abstract class VcsServer<T : ChangesProcessor> : DatabaseEntity() {
    @JsonIgnore
    abstract fun getXdEntity(): XdVcsServer

    abstract fun changesProcessorClass(): KClass<T>

    var url by string()

    var enabled by boolean()

    var sslKey: StorageEntry? by directed(StorageEntry::class)

    override fun updateFrom(that: GEntity) {
        apply(this, that, VcsServer<*>::url)
        apply(this, that, VcsServer<*>::enabled)
        applyLink(this, that, VcsServer<*>::sslKey)
    }

    companion object {
        val securityFilter = SecurityFilter { _, value -> value }
    }
}

/** The schedule settings of an integration. */
abstract class TriggerSettings : DatabaseEntity() {
    @JsonIgnore
    abstract fun getXdEntity(): XdTriggerSettings

    var cronExpression by string()

    override fun updateFrom(that: GEntity) = apply(this, that, TriggerSettings::cronExpression)
}
