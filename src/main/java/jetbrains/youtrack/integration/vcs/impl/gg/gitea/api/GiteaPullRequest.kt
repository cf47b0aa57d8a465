package jetbrains.youtrack.integration.vcs.impl.gg.gitea.api

import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.youtrack.integration.vcs.impl.gg.gogs.BaseGGPullRequest
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsUser

/**
 * base is the target branch ("ref") of the pull request. createdAt comes from "created_at" and
 * stays null when the JSON does not have it.
 */
open class GiteaPullRequest : BaseGGPullRequest<GogsUser>() {
    lateinit var base: GiteaRepository

    @JsonProperty("created_at")
    var createdAt: String? = null
}
