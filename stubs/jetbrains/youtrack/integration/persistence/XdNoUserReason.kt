// Stand-in of the host (issue tracker): why a change has no user (entity type NoUserReason).
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEnumEntity

class XdNoUserReason(entity: Entity) : XdEnumEntity(entity)
