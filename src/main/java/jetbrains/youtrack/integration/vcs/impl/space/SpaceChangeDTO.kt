/*
 * Fills the common change DTO from a Space commit. The commit id serves as both id and version,
 * the commit time becomes the date, and the full message becomes the comment.
 */
package jetbrains.youtrack.integration.vcs.impl.space

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceCommit

open class SpaceChangeDTO : CommonChangeDTO {

  /**
   * Leaves every field unset for callers that fill them later.
   */
  constructor()

  constructor(issue: XdIssue?, userResolution: UserResolution, commit: SpaceCommit, processor: XdVcsChangeProcessor) : super(issue, processor, userResolution) {
    this.id = commit.id
    this.version = commit.id
    this.date = commit.commitTime
    this.comment = commit.fullMessage
  }

}
