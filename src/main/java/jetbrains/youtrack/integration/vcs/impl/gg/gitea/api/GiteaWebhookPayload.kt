package jetbrains.youtrack.integration.vcs.impl.gg.gitea.api

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * Any body the Gitea webhook receiver accepts. GiteaPayloadDeserializer picks the concrete kind by
 * the fields present. secret is the top-level "secret" Gitea sends in the body; it is checked
 * against the processor secret when no signature header came with the request.
 */
@JsonDeserialize(using = GiteaPayloadDeserializer::class)
interface GiteaWebhookPayload {
    val secret: String?
}
