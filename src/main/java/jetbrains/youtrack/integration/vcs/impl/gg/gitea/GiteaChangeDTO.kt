/*
 * Converts a Gitea commit into the common change record. The id and version both come from the
 * sha, the timestamp is parsed with DATE_FORMAT, and the file count sums the added, removed and
 * modified lists.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gitea

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.toDatetime
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.api.GiteaCommit

const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX"

open class GiteaChangeDTO : CommonChangeDTO {
    constructor() : super()
    constructor(issue: XdIssue?, userResolution: UserResolution, commit: GiteaCommit, processor: XdVcsChangeProcessor) :
            super(issue, processor, userResolution) {
        id = commit.sha
        version = commit.sha
        date = commit.timestamp.toDatetime(DATE_FORMAT)
        // Null lists count as zero, so 2 added, 1 removed and no modified list gives 3.
        files = (commit.added?.size ?: 0) + (commit.removed?.size ?: 0) + (commit.modified?.size ?: 0)
        // Substitute the revision placeholder with the commit hash
        comment = if (commit.message.isNotEmpty())
            // For example, a message "fix ${revision}" with sha abc12 becomes "fix abc12".
            commit.message.replace("\${revision}", commit.sha)
        else
            ""
    }
}
