// Stand-in of the host (issue tracker): the delegate of a to-one link to another REST entity.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.DatabaseEntity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/** The link named as the property, its target wrapped as the class; a stored owner links stored targets. */
fun <T : DatabaseEntity> directed(kclass: KClass<T>): PropertyDelegate<Any?, T?> = object : PropertyDelegate<Any?, T?>() {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? =
            (thisRef as DelegateProvider<*>).read(property.name) { it.getLink(property.name)?.let { e -> XodusDatabase.wrap(kclass.java, e) } } as T?

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) =
            (thisRef as DelegateProvider<*>).write(property.name, value) { it.setLink(property.name, value?.entity) }
}
