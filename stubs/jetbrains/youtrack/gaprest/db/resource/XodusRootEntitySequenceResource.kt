// Stand-in of the host (issue tracker): the root resource of the stored entities of some types, and
// the factory of linked child entities.
package jetbrains.youtrack.gaprest.db.resource

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.ResourceFactory
import jetbrains.youtrack.gaprest.change
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.DatabaseEntity
import javax.ws.rs.NotFoundException
import jetbrains.gap.resource.Entity as GEntity

class ChildEntityResourceFactory : ResourceFactory

/**
 * Lists, makes, reads, changes and deletes the stored entities of the mapped persistent classes
 * (entity type = the class's simple name less "Impl"), each served as its paired REST class.
 * Changes are flushed; a failed one reverts the session and rethrows.
 */
abstract class XodusRootEntitySequenceResource(private val storeProvider: () -> TransientEntityStore,
                                               private val mapping: Array<out Pair<Class<*>, Class<*>>>) {
    protected open fun assertAccess() {}

    protected open fun assertUpdateAccess() {}

    private val store get() = storeProvider()

    private fun typeOf(impl: Class<*>) = impl.simpleName.removeSuffix("Impl")

    @Suppress("UNCHECKED_CAST")
    private fun wrap(resource: Class<*>, entity: Entity) = XodusDatabase.wrap(resource as Class<DatabaseEntity>, entity)

    private fun find(id: String): DatabaseEntity = store.getById(id)?.let { e ->
        mapping.firstOrNull { store.isOfType(e.type, typeOf(it.first)) }?.let { wrap(it.second, e) }
    } ?: throw NotFoundException("No entity $id")

    fun getAll(): List<DatabaseEntity> {
        assertAccess()
        return mapping.flatMap { (impl, resource) -> store.getAll(typeOf(impl)).map { wrap(resource, it) } }
    }

    fun get(id: String): DatabaseEntity {
        assertAccess()
        return find(id)
    }

    /** Makes the entity through the static `constructor()` of the persistent class paired with the body's class. */
    fun create(body: GEntity): DatabaseEntity = store.change {
        assertUpdateAccess()
        val (impl, resource) = mapping.firstOrNull { it.second.isInstance(body) } ?: mapping.first()
        wrap(resource, impl.getMethod("constructor").invoke(null) as Entity).also { it.updateFrom(body) }
    }

    fun update(id: String, body: GEntity): DatabaseEntity = store.change {
        assertUpdateAccess()
        find(id).also { it.updateFrom(body) }
    }

    fun delete(id: String) = store.change {
        assertUpdateAccess()
        find(id).delete()
    }
}
