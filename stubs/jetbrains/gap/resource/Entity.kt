// Stand-in of the host (issue tracker): the REST entity of the resource layer and its copy rules.
package jetbrains.gap.resource

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

/**
 * A REST entity: wraps a stored entity, or is made by a caller (a request body) and keeps the
 * values set on it.
 */
interface Entity {
    /** Whether the property has a value here: always when stored, else when a caller set it. */
    infix fun provides(property: KProperty<*>): Boolean

    /** Copies what [that] provides. */
    fun updateFrom(that: Entity) {}
}

/** A resource that serves entities of type T. */
interface Resource<T : Entity>

interface Secured {
    fun canAccess(): Boolean
    fun canUpdate(): Boolean
}

/** Sets the property of this entity to the source's value when the source provides it. */
@Suppress("UNCHECKED_CAST")
fun <E : Any> E.apply(source: Entity, property: KMutableProperty1<E, *>) {
    if (source provides property) (property as KMutableProperty1<E, Any?>).set(this, property.get(source as E))
}

fun <E : Entity> apply(target: E, source: Entity, property: KMutableProperty1<E, *>) = target.apply(source, property)
