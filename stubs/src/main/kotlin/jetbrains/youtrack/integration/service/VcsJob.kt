// Stands in for the tracker's platform: background jobs of its VCS integrations.
package jetbrains.youtrack.integration.service

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import mu.KLogging

/**
 * A named piece of work, run in a transaction, as the user when runAsUser is set.
 */
class VcsJob(val name: String, val user: XdUser, val runAsUser: Boolean, val body: () -> Unit)

/**
 * Runs VcsJobs one after another on a background thread whose principal is the job's user; a
 * failure is logged and does not stop the jobs after it.
 */
class VcsJobProcessor {
    companion object : KLogging()

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "vcs-jobs").apply { isDaemon = true }
    }

    fun submit(job: VcsJob): Future<*> = executor.submit {
        try {
            transactional {
                principalManager.serverPrincipal = job.user
                runAs(job.user, job.runAsUser, job.body)
            }
            logger.debug { "Job ${job.name} done" }
        } catch (e: Throwable) {
            logger.error(e) { "Job ${job.name} failed" }
        }
    }
}

val vcsJobProcessor = VcsJobProcessor()

/**
 * Runs body as the user (a temporary server principal) when asUser is set and the user is not
 * the one logged in already, else as is.
 */
internal fun runAs(user: XdUser, asUser: Boolean, body: () -> Unit) {
    if (!asUser || runCatching { loggedInUser }.getOrNull() == user) return body()
    principalManager.setTemporaryServerPrincipal(user)
    try {
        body()
    } finally {
        principalManager.unsetTemporaryServerPrincipal()
    }
}
