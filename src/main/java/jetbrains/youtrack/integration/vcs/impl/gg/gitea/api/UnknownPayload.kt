package jetbrains.youtrack.integration.vcs.impl.gg.gitea.api

/**
 * A webhook body that is neither a push nor a pull request. GiteaService ignores it.
 */
object UnknownPayload : GiteaWebhookPayload {
    override val secret: String? = null
}
