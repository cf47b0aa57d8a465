/*
 * Reads a webhook body as a JSON tree and chooses the payload class by which top-level key is
 * present.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.TreeNode
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

class GogsPayloadDeserializer() : StdDeserializer<GogsWebhookPayload>(GogsWebhookPayload::class.java) {
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): GogsWebhookPayload {
    val node = p.readValueAsTree<TreeNode>()

    // pull_request is checked first, so a body with both pull_request and commits becomes a
    // pull-request payload, and a body with neither yields UnknownPayload.
    return when {
      node.get("pull_request") != null -> p.codec.treeToValue(node, GogsPullRequestPayload::class.java)
      node.get("commits") != null -> p.codec.treeToValue(node, GogsPushPayload::class.java)
      else -> UnknownPayload
    }
  }
}
