// Stands in for the tracker's platform: a VCS change as an integration hands it over.
package jetbrains.youtrack.integration.service.vcs

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.UserResolution

/**
 * A commit: version (hash), date in milliseconds, file count (-1 when unknown), message, branch,
 * author (the user found, the VCS name, why no user was found), and the processors it came
 * through, mainProcessor first.
 */
open class CommonChangeDTO() {
    var id: String? = null
    var version: String? = null
    var date: Long? = null
    var files: Int = 0
    var comment: String? = null
    var branch: String? = null
    var user: XdUser? = null
    var userName: String? = null
    var noUserReason: XdNoUserReason? = null
    var issue: XdIssue? = null
    var mainProcessor: XdVcsChangeProcessor? = null
    var processors: List<XdVcsChangeProcessor> = emptyList()

    constructor(issue: XdIssue?, processor: XdVcsChangeProcessor, userResolution: UserResolution) : this() {
        this.issue = issue
        mainProcessor = processor
        processors = listOf(processor)
        user = userResolution.user
        userName = userResolution.displayName
        noUserReason = userResolution.noUserReason
    }
}
