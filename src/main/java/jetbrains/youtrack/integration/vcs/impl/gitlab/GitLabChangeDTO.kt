/*
 * Maps a GitLab commit onto the common change DTO. The commit id serves as both id and version.
 * The date is parsed with the two patterns below, and a null date stays null. The message, with
 * placeholders replaced, becomes the comment.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab

import java.text.SimpleDateFormat
import java.util.Locale
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.toDatetime
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabCommit

class GitLabChangeDTO : CommonChangeDTO {

  companion object {
    /**
     * Pattern with milliseconds and a zone offset, passed first when parsing.
     */
    private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSX"
    /**
     * Pattern without milliseconds, passed second when parsing.
     */
    private const val DATE_FROM_HOOK_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX"
  }

  constructor() : super()

  constructor(
    issue: XdIssue?,
    userResolution: UserResolution,
    glCommit: GitLabCommit,
    processor: XdVcsChangeProcessor
  ) : super(issue, processor, userResolution) {
    id = glCommit.id
    version = glCommit.id
    date = glCommit.date?.let { commitDate ->
      val formats = arrayOf(
        SimpleDateFormat(DATE_FORMAT, Locale.US),
        SimpleDateFormat(DATE_FROM_HOOK_FORMAT, Locale.US),
      )
      commitDate.toDatetime(formats)
    }
    files = -1
    //replaces any '${revision}' placeholder with the commit id
    comment = glCommit.message?.takeIf { it.isNotEmpty() }?.replace("\${revision}", glCommit.id) ?: ""
  }
}
