// Stand-in of the host (issue tracker): REST entities of stored entities.
package jetbrains.youtrack.gaprest.db.util

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.gaprest.db.find
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlin.reflect.KMutableProperty1
import javax.ws.rs.NotFoundException
import jetbrains.gap.resource.Entity as GEntity

/**
 * The REST entity of a stored entity. One a caller made may name a stored entity by its id
 * (see [find]).
 */
abstract class DatabaseEntity : DelegateProvider<DatabaseEntity>() {
    var id: String?
        get() = stored?.toIdString() ?: values["id"] as String?
        set(value) {
            values["id"] = value
        }

    @get:JsonIgnore
    val entity: Entity
        get() = stored ?: throw IllegalStateException("${javaClass.simpleName} ${id ?: ""} is not a stored entity")

    fun delete() = entity.delete()
}

abstract class XdDatabaseEntity : DatabaseEntity() {
    @get:JsonIgnore
    abstract val xdEntity: kotlinx.dnq.XdEntity
}

/** This entity when stored, else the stored one its id names (wrapped as this class); null when none. */
fun <T : DatabaseEntity> T.find(): T? = if (stored != null) this else id?.let { find(transientEntityStore, javaClass, it) }

/**
 * Links the target to the source's value when the source provides it; a value a caller made is
 * looked up by its id.
 */
@Suppress("UNCHECKED_CAST")
fun <E : GEntity, V> applyLink(target: E, source: GEntity, property: KMutableProperty1<E, V?>) {
    if (!(source provides property)) return
    val value = property.get(source as E)
    property.set(target, if (value is DatabaseEntity) value.find() as V? ?: throw NotFoundException("No entity ${value.id}") else value)
}
