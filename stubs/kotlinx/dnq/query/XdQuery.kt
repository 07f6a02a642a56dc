// Stand-in of the host (issue tracker): queries of the Kotlin entity API, run in memory.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel

interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<out T>
    fun entities(): Iterable<Entity>
}

class XdQueryImpl<T : XdEntity>(override val entityType: XdEntityType<T>, private val source: () -> Iterable<Entity>) : XdQuery<T> {
    override fun entities() = source()
}

/** The entities a to-many link of the owner holds. */
class XdMutableQuery<T : XdEntity>(override val entityType: XdEntityType<T>, val owner: Entity, val linkName: String) : XdQuery<T> {
    override fun entities(): Iterable<Entity> = owner.getLinks(linkName)

    fun add(element: T) = owner.addLink(linkName, element.entity)
}

object FilteringContext {
    infix fun <V> V.eq(value: V): Boolean = this == value
}

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> =
        entities().toList().asSequence().map { XdModel.toXd(it, entityType.entityClass) }

fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> {
    @Suppress("UNCHECKED_CAST")
    val type = entityType as XdEntityType<T>
    // The clause runs as plain Kotlin over every entity each time the query is read, so eq just
    // compares values; Xodus-DNQ instead turns the clause into a store query.
    return XdQueryImpl(type) { asSequence().filter { FilteringContext.clause(it) }.map { it.entity }.toList() }
}

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> = all().filter(clause)

fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()

fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()

val <T : XdEntity> XdQuery<T>.isEmpty: Boolean get() = entities().none()

fun <T : XdEntity> XdQuery<T>.contains(entity: T): Boolean = entities().contains(entity.entity)

fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: XdQuery<T>) = elements.asSequence().forEach { add(it) }
