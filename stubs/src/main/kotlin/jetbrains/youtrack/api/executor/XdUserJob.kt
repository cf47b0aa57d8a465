// Stands in for the tracker's platform: user jobs (long tasks a user starts), as stored entities.
package jetbrains.youtrack.api.executor

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink

/**
 * A job: execute() does its work (run by the user job executor in a transaction as user).
 */
abstract class XdUserJob(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserJob>()

    /**
     * The user who started the job.
     */
    var user by xdLink(XdUser)

    abstract fun execute()
}
