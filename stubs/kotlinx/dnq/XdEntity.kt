// Stand-in of the host (issue tracker): the Kotlin entity API over the in-memory store.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import java.lang.reflect.ParameterizedType
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class XdEntity(val entity: Entity) {
    open fun beforeFlush() {}

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = entity.toIdString()
}

abstract class XdEnumEntity(entity: Entity) : XdEntity(entity)

interface XdNaturalWrapper<T : XdEntity> {
    fun naturalWrap(entity: Entity): T
}

/**
 * The type of a companion object: its entity type name and the class it wraps (the companion's
 * outer class). With no name given, the name is that of the companion's first type argument (a
 * legacy persistent class) less "Impl".
 */
abstract class XdEntityType<T : XdEntity>(entityTypeName: String? = null) {
    val entityType: String = entityTypeName
            ?: ((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>).simpleName.removeSuffix("Impl")

    @Suppress("UNCHECKED_CAST")
    val entityClass: Class<T> = javaClass.enclosingClass as Class<T>

    init {
        XdModel.register(this)
    }

    fun all(): XdQuery<T> = XdQueryImpl(this) { XdModel.store.getAll(entityType) }

    open fun new(init: T.() -> Unit = {}): T = wrap(XdModel.store.newEntity(entityType)).apply(init)

    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T =
            (this as? XdNaturalWrapper<T>)?.naturalWrap(entity) ?: entityClass.getConstructor(Entity::class.java).newInstance(entity)
}

object XdModel {
    val store: TransientEntityStore = TransientEntityStore.getInstance()
    private val types = mutableMapOf<String, XdEntityType<*>>()

    init {
        store.beforeFlush.add { e -> natural(e)?.beforeFlush() }
    }

    @Synchronized
    fun register(type: XdEntityType<*>) {
        types[type.entityType] = type
    }

    @Synchronized
    private fun typeOf(e: Entity): XdEntityType<*>? =
            generateSequence(e.type) { store.getSupertype(it) }.mapNotNull { types[it] }.firstOrNull()

    private fun natural(e: Entity): XdEntity? = typeOf(e)?.wrap(e)

    /** Wraps the entity in the class of its own type when that is a T, else in T. */
    fun <T : XdEntity> toXd(e: Entity, cls: Class<T>): T {
        Class.forName(cls.name, true, cls.classLoader)
        val type = typeOf(e)
        return if (type != null && cls.isAssignableFrom(type.entityClass)) cls.cast(type.wrap(e))
        else cls.getConstructor(Entity::class.java).newInstance(e)
    }
}

inline fun <reified T : XdEntity> Entity.toXd(): T = XdModel.toXd(this, T::class.java)

class XdPropertyDelegate<V>(private val dbName: String?, private val read: (Any?) -> V) : ReadWriteProperty<XdEntity, V> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): V = read(thisRef.entity.getProperty(dbName ?: property.name))

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: V) =
            thisRef.entity.setProperty(dbName ?: property.name, value as Comparable<*>?)
}

fun xdBooleanProp(dbName: String? = null) = XdPropertyDelegate(dbName) { it as Boolean? ?: false }

/**
 * The trimmed argument is ignored, so strings are stored exactly as given; in Xodus-DNQ, trimmed =
 * true trims the value before it is stored.
 */
fun xdStringProp(trimmed: Boolean = false) = XdPropertyDelegate(null) { it as String? }

/**
 * In this stub an unset value reads as "" and nothing checks it at flush, unlike Xodus-DNQ, which
 * refuses to flush an entity whose required property is unset.
 */
fun xdRequiredStringProp() = XdPropertyDelegate(null) { it as String? ?: "" }

fun xdIntProp() = XdPropertyDelegate(null) { (it as Number?)?.toInt() ?: 0 }

fun xdLongProp() = XdPropertyDelegate(null) { (it as Number?)?.toLong() ?: 0L }

class XdLinkDelegate<T : XdEntity, V : T?>(private val type: XdEntityType<T>, private val onDelete: OnDeletePolicy,
                                           private val onTargetDelete: OnDeletePolicy, private val required: Boolean = false) : ReadWriteProperty<XdEntity, V> {
    operator fun provideDelegate(thisRef: XdEntity, property: KProperty<*>): XdLinkDelegate<T, V> {
        XdModel.store.addCascade(thisRef.entity.type, property.name,
                onDelete == OnDeletePolicy.CASCADE, onTargetDelete == OnDeletePolicy.CASCADE)
        return this
    }

    /** An empty required link is a broken constraint (so a flush whose triggers read it is refused). */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): V =
            (thisRef.entity.getLink(property.name)?.let { XdModel.toXd(it, type.entityClass) } ?: if (!required) null else
                throw ConstraintsValidationException(UserConstraintValidationException("${property.name} is required", thisRef.entity))) as V

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: V) =
            thisRef.entity.setLink(property.name, value?.entity)
}

fun <T : XdEntity> xdLink1(entityType: XdEntityType<T>, onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR,
                           onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR) = XdLinkDelegate<T, T>(entityType, onDelete, onTargetDelete, true)

fun <T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR,
                             onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR) = XdLinkDelegate<T, T?>(entityType, onDelete, onTargetDelete)
