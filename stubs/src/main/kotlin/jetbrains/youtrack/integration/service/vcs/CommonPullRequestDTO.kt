// Stands in for the tracker's platform: a pull request as an integration hands it over.
package jetbrains.youtrack.integration.service.vcs

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution

/**
 * A pull request: its number on the server (id), creation date in milliseconds, target branch,
 * file count, title, description, state, author and the user who changed it.
 */
open class CommonPullRequestDTO(
    val processor: XdVcsChangeProcessor,
    val state: XdPullRequestState,
    val author: UserResolution,
    val changedBy: UserResolution
) {
    var id: String? = null
    var createdDate: Long? = null
    var branch: String? = null
    var files: Int = 0
    var title: String? = null
    var description: String? = null
}
