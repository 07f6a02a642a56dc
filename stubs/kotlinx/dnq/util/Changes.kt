// Stand-in of the host (issue tracker): whether a property differs from its last flushed value.
package kotlinx.dnq.util

import jetbrains.exodus.database.TransientEntity
import kotlinx.dnq.XdEntity
import kotlin.reflect.KProperty1

fun <R : XdEntity, T> R.hasChanges(property: KProperty1<R, T>): Boolean = (entity as TransientEntity).hasChanges(property.name)
