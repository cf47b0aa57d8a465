package jetbrains.youtrack.integration.vcs.impl.gg.gitea.api

import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import jetbrains.youtrack.integration.vcs.impl.gg.gogs.BaseGGPullRequestPayload
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsUser

/**
 * Bound as a plain bean, like GiteaPushPayload. The importer also builds it by hand from a pull
 * request read through the API.
 */
@JsonDeserialize(using = JsonDeserializer.None::class)
open class GiteaPullRequestPayload : BaseGGPullRequestPayload<GiteaRepository, GogsUser, GiteaPullRequest>(), GiteaWebhookPayload {
    override var secret: String? = null
}
