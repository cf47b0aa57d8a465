// Stands in for the tracker's platform: tasks run on a schedule on this instance.
package jetbrains.youtrack.scheduling

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import jetbrains.youtrack.core.transactional
import mu.KLogging

/**
 * A task: execute() runs in a transaction each time it is due and shouldSchedule() says yes.
 */
abstract class LocalScheduling {
    companion object : KLogging() {
        private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "local-scheduling").apply { isDaemon = true }
        }

        /**
         * Starts running the tasks, each at its own period.
         */
        fun start(tasks: Collection<LocalScheduling>) = tasks.forEach { task ->
            executor.scheduleAtFixedRate({ task.runOnce() }, task.initialDelaySeconds(), task.periodSeconds(), TimeUnit.SECONDS)
            logger.info { "Scheduled ${task.javaClass.simpleName}" }
        }
    }

    abstract fun shouldSchedule(): Boolean

    abstract fun execute()

    protected abstract fun initialDelaySeconds(): Long

    protected abstract fun periodSeconds(): Long

    fun runOnce() {
        try {
            transactional {
                if (shouldSchedule()) execute()
            }
        } catch (e: Throwable) {
            logger.error(e) { "${javaClass.simpleName} failed" }
        }
    }
}

/**
 * A task on a cron schedule "second minute hour day month weekday". The stand-in reads the first
 * two fields: the task runs at that second of every minute, or of every n-th minute when the
 * minute field is a step ("*" then "/n").
 */
abstract class LocalCronScheduling : LocalScheduling() {
    abstract val cron: String

    override fun initialDelaySeconds(): Long {
        val second = cron.trim().split(Regex("\\s+"))[0].toLongOrNull() ?: 0
        return Math.floorMod(second - System.currentTimeMillis() / 1000, 60L)
    }

    override fun periodSeconds(): Long {
        val minutes = cron.trim().split(Regex("\\s+")).getOrNull(1)?.removePrefix("*/")?.toLongOrNull() ?: 1
        return minutes * 60
    }
}
