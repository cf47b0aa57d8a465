package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * Any body the Gogs webhook receiver accepts. GogsPayloadDeserializer picks the concrete kind by the
 * fields present.
 */
@JsonDeserialize(using = GogsPayloadDeserializer::class)
interface GogsWebhookPayload
