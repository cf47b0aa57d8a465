/*
 * Builds a change record from a Gogs commit, using the commit sha as both id and version.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.toDatetime
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsCommit

open class GogsChangeDTO : CommonChangeDTO {
  constructor()

  constructor(
    issue: XdIssue?,
    userResolution: UserResolution,
    commit: GogsCommit,
    processor: XdVcsChangeProcessor
  ) : super(issue, processor, userResolution) {
    id = commit.sha
    version = commit.sha
    date = commit.timestamp.toDatetime(DATE_FORMAT)
    // Null file lists count as zero, so 2 added, null removed and 1 modified give 3.
    files = (commit.added?.size ?: 0) + (commit.removed?.size ?: 0) + (commit.modified?.size ?: 0)
    // An empty message yields an empty comment; otherwise each literal ${revision} is replaced by
    // the sha.
    val parsedComment = commit.message.takeIf { it.isNotEmpty() }?.replace("\${revision}", commit.sha)
    comment = parsedComment ?: ""
  }

  companion object {
    /**
     * timestamp : 2014-10-01T14:59:00-07:00
     */
    const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX"
  }
}
