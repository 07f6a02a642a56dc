// Stand-in of the host (issue tracker): REST entities over stored entities.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.util.DatabaseEntity

object XodusDatabase {
    /** The REST entity of the class (made through its no-arg constructor) over the stored entity. */
    @JvmStatic
    fun <T : DatabaseEntity> wrap(clazz: Class<T>, entity: Entity): T = clazz.getConstructor().newInstance().also { it.stored = entity }
}

/** The stored entity of the id as a REST entity of the class; null when there is none. */
fun <T : DatabaseEntity> find(store: TransientEntityStore, clazz: Class<T>, id: String): T? =
        store.getById(id)?.let { XodusDatabase.wrap(clazz, it) }
