// Stand-in of the host (issue tracker): a REST entity stored nowhere, and reading a value a caller
// may have left out.
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.gaprest.db.util.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import kotlin.reflect.KProperty1

/** A REST entity that exists only as the values set on it (e.g. a request and its answer). */
abstract class SingletonEntity : DelegateProvider<SingletonEntity>()

/**
 * The value of the property on the entity when it provides one (unless empty and [ignoreEmpty]);
 * else the value of the stored entity that the entity's id names.
 */
fun <E : DatabaseEntity, V> getFromPojoOrFind(entity: E, property: KProperty1<E, V>, ignoreEmpty: Boolean): V {
    val value = property.get(entity)
    if (entity provides property && !(ignoreEmpty && (value == null || value == ""))) return value
    return entity.find()?.let { property.get(it) } ?: value
}
