// Stand-in of the host (issue tracker): a task run on a cron schedule, each run in a store session.
package jetbrains.youtrack.scheduling

import jetbrains.exodus.database.TransientEntityStore
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import org.springframework.scheduling.support.CronTrigger
import java.util.concurrent.ScheduledFuture

abstract class LocalCronScheduling {
    private var task: ScheduledFuture<*>? = null

    /** The cron expression the task was last scheduled with. */
    var scheduledCron: String? = null
        private set

    abstract fun getCron(): String

    abstract fun execute()

    /** Schedules execute() anew with the cron expression getCron() gives now. */
    @Synchronized
    fun reschedule() {
        task?.cancel(false)
        scheduledCron = getCron()
        task = scheduler.schedule({ TransientEntityStore.getInstance().transactional { execute() } }, CronTrigger(scheduledCron!!))
    }

    companion object {
        private val scheduler = ThreadPoolTaskScheduler().apply { isDaemon = true; initialize() }
    }
}
