// Stands in for the tracker's platform: the REST wrapper base of user jobs.
package jetbrains.charisma.executor

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.gaprest.db.DatabaseEntity

/**
 * A user job; it is started only when isOperationPermitted() holds for the logged-in user.
 */
abstract class UserJob : DatabaseEntity() {
    override val xdEntity: XdUserJob by entityDelegate()

    abstract fun isOperationPermitted(): Boolean
}
