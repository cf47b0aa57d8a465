// Stands in for the tracker's platform: the REST wrapper of a stored VCS change.
package jetbrains.youtrack.integration.gap.vcs

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange

/**
 * A change: its author and its message (text).
 */
open class VcsChange : DatabaseEntity() {
    override val xdEntity: XdVcsChange by entityDelegate()

    var user by directed(User::class.java)
    var text by string().by("comment")
}
