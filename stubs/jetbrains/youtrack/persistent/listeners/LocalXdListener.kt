// Stand-in of the host (issue tracker): a listener told of each flushed change of its entity type.
package jetbrains.youtrack.persistent.listeners

import jetbrains.exodus.database.TransientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import java.lang.reflect.ParameterizedType

/**
 * Registers itself with the store when made: after each flush, updatedSync gets the old and the
 * current state of every changed entity of the type T.
 */
abstract class LocalXdListener<T : XdEntity> {
    init {
        @Suppress("UNCHECKED_CAST")
        val cls = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<T>
        val type = (cls.getField("Companion").get(null) as XdEntityType<*>).entityType
        val store = TransientEntityStore.getInstance()
        store.afterFlush.add { old, current ->
            if (store.isOfType(current.type, type)) updatedSync(XdModel.toXd(old, cls), XdModel.toXd(current, cls))
        }
    }

    open fun updatedSync(old: T, current: T) {}
}
