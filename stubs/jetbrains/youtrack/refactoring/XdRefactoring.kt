// Stand-in of the host (issue tracker): a data migration, applied once; the applied ones are kept
// as properties "refactoring:<class name>" of the application's settings entity.
package jetbrains.youtrack.refactoring

import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import org.apache.commons.logging.LogFactory

abstract class XdRefactoring {
    abstract fun apply(meta: XdApplicationMetaData)

    val isApplied: Boolean get() = XdApplicationMetaData.get().entity.getProperty(key) == true

    protected fun markApplied() = XdApplicationMetaData.get().entity.setProperty(key, true)

    private val key get() = "refactoring:" + javaClass.name
}

/** Runs the action on each element, flushing the current session and logging after each batch. */
fun <T : XdEntity> processInBatches(query: XdQuery<T>, messageFormat: String, batchSize: Int, action: (T) -> Unit) {
    val log = LogFactory.getLog(XdRefactoring::class.java)
    query.asSequence().toList().chunked(batchSize).fold(0) { done, batch ->
        batch.forEach(action)
        XdModel.store.currentSession?.flush()
        log.info(String.format(messageFormat, done + batch.size))
        done + batch.size
    }
}
