package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import jetbrains.youtrack.integration.vcs.impl.gg.gogs.BaseGGPullRequestPayload

/**
 * Bound as a plain bean, like GogsPushPayload.
 */
@JsonDeserialize(using = JsonDeserializer.None::class)
open class GogsPullRequestPayload : BaseGGPullRequestPayload<GogsRepository, GogsUser, GogsPullRequest>(), GogsWebhookPayload
