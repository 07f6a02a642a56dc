// Stand-in of the host (issue tracker): the request filter that runs each request in a store session.
package jetbrains.mps.webr.rpc.rest.filter.runtime

import jetbrains.exodus.database.TransientEntityStore
import org.glassfish.jersey.server.ContainerRequest

object TransactionalResourceFilter {
    /** Aborts the current session (its changes are reverted), so the request goes on without one. */
    @JvmStatic
    fun abortSession(request: ContainerRequest) {
        TransientEntityStore.getInstance().currentSession?.abort()
    }
}
