// Stand-in of the host (issue tracker): the property delegates of REST entities. A delegate reads and
// writes the stored entity the REST entity wraps (property name = Kotlin property name), or, on one
// a caller made, the values set on it.
package jetbrains.gap.resource.metadata

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity
import kotlin.reflect.KProperty
import jetbrains.exodus.entitystore.Entity as StoredEntity

/** The owner of delegated properties: the stored entity it wraps, or the values a caller set. */
abstract class DelegateProvider<T> : Entity {
    /** The stored entity; null on an entity a caller made. */
    @get:JsonIgnore
    var stored: StoredEntity? = null

    /** The values a caller set, by property name. */
    @get:JsonIgnore
    val values: MutableMap<String, Any?> = HashMap()

    override fun provides(property: KProperty<*>) = stored != null || property.name in values

    fun read(name: String, fromStored: (StoredEntity) -> Any?): Any? = stored.let { if (it != null) fromStored(it) else values[name] }

    fun write(name: String, value: Any?, toStored: (StoredEntity) -> Unit) {
        stored.let { if (it != null) toStored(it) else values[name] = value }
    }
}

/** What a reader sees of a property value: the value, or what the filter leaves of it. */
fun interface SecurityFilter {
    fun filter(owner: Any?, value: Any?): Any?
}

/** Makes the REST entities a link leads to; unused here, as the link delegates wrap them themselves. */
interface ResourceFactory

abstract class PropertyDelegate<R, T> {
    abstract operator fun getValue(thisRef: R, property: KProperty<*>): T
    abstract operator fun setValue(thisRef: R, property: KProperty<*>, value: T)

    /** This delegate, its values read through the filter. */
    fun filter(filter: SecurityFilter): PropertyDelegate<R, T> {
        val inner = this
        return object : PropertyDelegate<R, T>() {
            @Suppress("UNCHECKED_CAST")
            override fun getValue(thisRef: R, property: KProperty<*>) = filter.filter(thisRef, inner.getValue(thisRef, property)) as T
            override fun setValue(thisRef: R, property: KProperty<*>, value: T) = inner.setValue(thisRef, property, value)
        }
    }
}

class LinkMetaData(val name: String?, resourceFactory: ResourceFactory? = null, val securityFilter: SecurityFilter? = null)

/** A delegate of a to-one link of a stored entity; the link is named by the metadata or the property. */
abstract class LinkDelegate<R, T>(val metaData: LinkMetaData) : PropertyDelegate<R, T?>() {
    fun name(property: KProperty<*>) = metaData.name ?: property.name
}

private fun owner(thisRef: Any?) = thisRef as DelegateProvider<*>

private fun <V> property(convert: (Any?) -> V) = object : PropertyDelegate<Any?, V>() {
    override fun getValue(thisRef: Any?, property: KProperty<*>) = convert(owner(thisRef).read(property.name) { it.getProperty(property.name) })
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: V) =
            owner(thisRef).write(property.name, value) { it.setProperty(property.name, value as Comparable<*>?) }
}

fun boolean(): PropertyDelegate<Any?, Boolean> = property { it as Boolean? ?: false }

fun string(): PropertyDelegate<Any?, String?> = property { it as String? }

fun integer(): PropertyDelegate<Any?, Int> = property { (it as Number?)?.toInt() ?: 0 }

/** A string that is never null: when neither stored nor set, the default's. */
fun string_required(default: () -> String?): PropertyDelegate<Any?, String> =
        property { it as String? ?: default() ?: throw IllegalStateException("A required value is missing") }

/** A link through the given delegate when the owner is stored; else the value a caller set. */
@Suppress("UNCHECKED_CAST")
fun <R, T> nullableDelegate(factory: () -> LinkDelegate<R, T>): PropertyDelegate<R, T?> {
    val link by lazy(factory)
    return object : PropertyDelegate<R, T?>() {
        override fun getValue(thisRef: R, property: KProperty<*>): T? {
            val value = owner(thisRef).read(property.name) { link.getValue(thisRef, property) }
            val filter = link.metaData.securityFilter
            return (if (filter == null) value else filter.filter(thisRef, value)) as T?
        }

        override fun setValue(thisRef: R, property: KProperty<*>, value: T?) =
                owner(thisRef).write(property.name, value) { link.setValue(thisRef, property, value) }
    }
}

/**
 * A property of any type. A value set is kept (so `provides` knows it) and read back; it is also
 * handed to the given delegate, if any, which reads what was not set.
 */
class Delegate(factory: (() -> PropertyDelegate<*, *>)?) {
    @Suppress("UNCHECKED_CAST")
    private val inner by lazy { factory?.invoke() as PropertyDelegate<Any?, Any?>? }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> getValue(thisRef: Any?, property: KProperty<*>): T {
        val values = owner(thisRef).values
        return (if (property.name in values) values[property.name] else inner?.getValue(thisRef, property)) as T
    }

    operator fun <T> setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        owner(thisRef).values[property.name] = value
        inner?.setValue(thisRef, property, value)
    }
}

fun delegate(factory: (() -> PropertyDelegate<*, *>)? = null) = Delegate(factory)
