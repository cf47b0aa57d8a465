// Stands in for the tracker's platform: the REST wrapper of a user.
package jetbrains.charisma.persistence.user

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class User : DatabaseEntity() {
    override val xdEntity: XdUser by entityDelegate()

    var login by string()
    var email by string()
}
