package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

/**
 * A webhook body that is neither a push nor a pull request. GogsService ignores it.
 */
object UnknownPayload : GogsWebhookPayload
