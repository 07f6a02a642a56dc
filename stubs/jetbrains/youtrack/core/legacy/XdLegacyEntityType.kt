// Stand-in of the host (issue tracker): the entity type of a class with a legacy persistent class I;
// the entity type is I's simple name less "Impl".
package jetbrains.youtrack.core.legacy

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

abstract class XdLegacyEntityType<I, X : XdEntity> : XdEntityType<X>() {
    val mpsType: I get() = DnqUtils.getPersistentClassInstance(null, entityType)

    fun getMpsType(xdEntity: X): I = DnqUtils.getPersistentClassInstance(xdEntity.entity, entityType)
}
