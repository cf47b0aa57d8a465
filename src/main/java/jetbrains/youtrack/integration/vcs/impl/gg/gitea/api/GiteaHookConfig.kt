package jetbrains.youtrack.integration.vcs.impl.gg.gitea.api

import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsHookConfig

/**
 * The no-argument form has an empty url and secret.
 */
open class GiteaHookConfig(url: String = "", secret: String = "") : GogsHookConfig(url, secret)
