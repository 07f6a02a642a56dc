// Stand-in of the host (issue tracker): loggers for a class (its companion extends this): the class's
// log and the security log.
package jetbrains.youtrack.core

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

open class KSecurityLogging {
    val logger = KLogger(LogFactory.getLog(javaClass.enclosingClass ?: javaClass))
    val securityLogger = KLogger(LogFactory.getLog("security"))
}

class KLogger(private val log: Log) {
    fun info(message: () -> Any?) {
        if (log.isInfoEnabled) log.info(message())
    }
}
