// Stand-in of the host (issue tracker): the resource of a singleton stored entity, and the store the
// resources use.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.DatabaseEntity
import kotlin.reflect.KClass

val transientEntityStore: TransientEntityStore get() = TransientEntityStore.getInstance()

/** Runs the changes and flushes them; on any failure the session is reverted and the error rethrown. */
internal fun <T> TransientEntityStore.change(block: () -> T): T = try {
    block().also { flush() }
} catch (e: Throwable) {
    revert()
    throw e
}

abstract class YouTrackSingletonResource<T : DatabaseEntity>(private val kclass: KClass<T>) {
    abstract fun getValue(): Entity

    fun get(): T = XodusDatabase.wrap(kclass.java, getValue())

    fun update(body: jetbrains.gap.resource.Entity): T = transientEntityStore.change { get().also { it.updateFrom(body) } }
}
