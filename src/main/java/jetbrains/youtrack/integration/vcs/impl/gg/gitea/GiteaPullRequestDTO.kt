/*
 * Fills the common pull request record from a Gitea pull request payload. The number becomes the
 * id, the base ref becomes the branch, and the title and body are copied as they are.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gitea

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.toDatetime
import jetbrains.youtrack.integration.service.vcs.CommonPullRequestDTO
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.api.GiteaPullRequestPayload

open class GiteaPullRequestDTO(
        authorResolution: UserResolution,
        changedByUserResolution: UserResolution,
        payload: GiteaPullRequestPayload,
        processor: XdVcsChangeProcessor,
        state: XdPullRequestState) : CommonPullRequestDTO(processor, state, authorResolution, changedByUserResolution) {

    init {
        id = payload.pullRequest.number.toString()
        // A missing creation date falls back to the current time, so the record always has a
        // created date.
        createdDate = payload.pullRequest.createdAt?.toDatetime("yyyy-MM-dd'T'HH:mm:ssX")
                ?: System.currentTimeMillis()
        branch = payload.pullRequest.base.ref
        title = payload.pullRequest.title
        description = payload.pullRequest.body
    }
}
