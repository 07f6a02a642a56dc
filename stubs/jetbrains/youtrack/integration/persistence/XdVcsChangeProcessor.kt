// Stand-in of the host (issue tracker): a changes processor (entity type ChangesProcessor) ties a
// project to a VCS server; the groups that see it.
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1

open class XdVcsChangeProcessor(entity: Entity) : XdEntity(entity) {
    var enabled by xdBooleanProp()
    var project by xdLink1(XdProject)
    var server by xdLink0_1(XdVcsServer)
    val visibleForGroups get() = XdMutableQuery(XdUserGroup, entity, "visibleForGroups")
    /** Set while the processor makes its first pass over old changes: their commands are not run. */
    var taxidermy by xdBooleanProp()
    var addComments by xdBooleanProp()
}

/** A group of users (entity type UserGroup). */
class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdUserGroup>("UserGroup")
}
