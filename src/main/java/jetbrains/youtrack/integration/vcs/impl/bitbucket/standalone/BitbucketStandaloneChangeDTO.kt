package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api.BitbucketStandaloneCommit

open class BitbucketStandaloneChangeDTO : CommonChangeDTO {

  constructor() : super()

  /**
   * branch may be null; the consumer sets the matched branch afterwards.
   */
  constructor(
    issue: XdIssue?,
    userResolution: UserResolution,
    commit: BitbucketStandaloneCommit,
    processor: XdVcsChangeProcessor,
    branch: String?
  ) : super(issue, processor, userResolution) {
    // The full hash serves as both id and version.
    id = commit.id
    version = commit.id
    // The server reports epoch milliseconds.
    date = commit.authorTimeStamp
    // The commit JSON carries no file count.
    files = -1
    comment = commit.message.takeIf { it.isNotEmpty() }?.replace("\${revision}", commit.id) ?: ""
    this.branch = branch
  }
}
