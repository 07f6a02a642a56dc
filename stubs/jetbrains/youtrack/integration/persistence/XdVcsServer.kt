// Stand-in of the host (issue tracker): a VCS server (entity type VcsServer), run by its
// persistent class.
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.integration.vcs.VcsServerImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdBooleanProp

open class XdVcsServer(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdVcsServer>("VcsServer")

    var enabled by xdBooleanProp()

    /** False while a fetch of this server runs. */
    val nextFetchAllowed: Boolean
        get() = !VcsServerImpl.isProcessing(entity)

    /** Runs the server's enabled processors. */
    fun process() = DnqUtils.getPersistentClassInstance<VcsServerImpl>(entity, "VcsServer").process(entity)
}
