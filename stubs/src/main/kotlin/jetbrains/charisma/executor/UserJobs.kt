// Stands in for the tracker's platform: starting user jobs over REST and running them in the background.
package jetbrains.charisma.executor

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.ws.rs.ForbiddenException
import javax.ws.rs.Path

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import mu.KLogging
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter
import org.springframework.stereotype.Component
import org.springframework.stereotype.Service
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties

/**
 * admin/userJobs: POST {"$type": "<UserJob class>", ...} starts a job (see UserJobExecutor); GET
 * lists the jobs. Any logged-in user may ask; each job decides in isOperationPermitted().
 */
@Service
@Path("admin/userJobs")
class UserJobsResource : XodusRootEntitySequenceResource<XdUserJob>(gapStoreProvider, XdUserJob)

/**
 * Wraps each user job in the UserJob class (under the jetbrains packages) whose xdEntity is of
 * the job's entity class.
 */
@Component
class UserJobTypeMapping : TypeMapping {
    override val allTypes: Set<Class<out DatabaseEntity>> by lazy {
        ClassPathScanningCandidateComponentProvider(false)
            .apply { addIncludeFilter(AssignableTypeFilter(UserJob::class.java)) }
            .findCandidateComponents("jetbrains")
            .map { Class.forName(it.beanClassName).asSubclass(UserJob::class.java) }
            .toSet()
    }

    override val baseEntityType: XdEntityType<*> get() = XdUserJob

    override val baseType: Class<out DatabaseEntity> get() = UserJob::class.java

    override fun wrap(it: Entity): DatabaseEntity {
        val entityClass = XdModel[it.type]?.entityType?.entityClass
        val type = allTypes.firstOrNull { type ->
            (type.kotlin.memberProperties.first { p -> p.name == "xdEntity" }.returnType.classifier as KClass<*>).java == entityClass
        } ?: throw IllegalStateException("No user job class for ${it.type}")
        return XodusDatabase.wrap(type, it)
    }
}

/**
 * A user job is started when it is stored: it belongs to the logged-in user, who must be
 * permitted to run it (else 403); once stored, execute() runs on a background thread, in a
 * transaction, as that user. A failure is logged.
 */
@Component
class UserJobExecutor : GlobalXdListener<XdUserJob>() {
    companion object : KLogging()

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "user-jobs").apply { isDaemon = true }
    }

    /**
     * A job started over REST (no user set) belongs to the logged-in user and is checked; one the
     * server creates in code names its user and runs unchecked.
     */
    override fun addedSyncBeforeConstraints(added: XdUserJob) {
        if (added.user != null) return
        added.user = loggedInUser
        if (!XodusDatabase.wrap(UserJob::class.java, added.entity).isOperationPermitted()) {
            throw ForbiddenException("${added.user?.login} may not run ${added.entity.type}")
        }
    }

    override fun addedSync(added: XdUserJob) {
        executor.submit {
            try {
                transactional {
                    principalManager.serverPrincipal = added.user
                    logger.info { "User job ${added.entity.type} ${added.xdId} started" }
                    added.execute()
                }
                logger.info { "User job ${added.entity.type} ${added.xdId} finished" }
            } catch (e: Throwable) {
                logger.error(e) { "User job ${added.entity.type} ${added.xdId} failed" }
            }
        }
    }
}
