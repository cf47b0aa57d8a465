/*
 * Jackson deserializer that turns a Gitea webhook body into a pull request payload, a push payload
 * or the UnknownPayload object. The whole body is read into a tree once, and the parser's codec
 * then converts that same tree into the chosen class.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gitea.api

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.TreeNode
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

class GiteaPayloadDeserializer : StdDeserializer<GiteaWebhookPayload>(GiteaWebhookPayload::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): GiteaWebhookPayload {
        val node: TreeNode = p.readValueAsTree()
        val codec = p.codec

        // The payload kind is detected by the fields present in the JSON tree
        return when {
            // This check comes first, so a body carrying both pull_request and commits is read as
            // a pull request.
            node.get("pull_request") != null -> {
                codec.treeToValue(node, GiteaPullRequestPayload::class.java)
            }
            node.get("commits") != null -> {
                codec.treeToValue(node, GiteaPushPayload::class.java)
            }
            else -> {
                // A body with neither key, such as {}, yields UnknownPayload instead of an error.
                UnknownPayload
            }
        }
    }
}
