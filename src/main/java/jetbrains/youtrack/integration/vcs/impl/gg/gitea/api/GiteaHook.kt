/*
 * Gitea webhook definition that reuses the Gogs hook shape, with a GiteaHookConfig as its config.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gitea.api

import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsHook

open class GiteaHook(type: String,
                     events: List<String>,
                     active: Boolean,
                     config: GiteaHookConfig? = null,
                     id: String? = null,
                     secret: String? = null) :
    GogsHook(type, events, active, config, id, secret) {

    /**
     * The no-argument form gives an inactive hook of type "unknown" with no events, no id and no
     * secret, and an empty GiteaHookConfig.
     */
    constructor() : this(type = "unknown",
                         events = emptyList(),
                         active = false,
                         config = GiteaHookConfig(),
                         id = null,
                         secret = null)

}
