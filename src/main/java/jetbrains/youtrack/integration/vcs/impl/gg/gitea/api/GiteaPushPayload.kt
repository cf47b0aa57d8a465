package jetbrains.youtrack.integration.vcs.impl.gg.gitea.api

import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import jetbrains.youtrack.integration.vcs.impl.gg.gogs.BaseGGPushPayload

/**
 * Bound as a plain bean: the None deserializer stops the interface's GiteaPayloadDeserializer from
 * being inherited here, which would call itself again from treeToValue.
 */
@JsonDeserialize(using = JsonDeserializer.None::class)
open class GiteaPushPayload : BaseGGPushPayload<GiteaCommit, GiteaRepository>(), GiteaWebhookPayload {
    override var secret: String? = null
}
