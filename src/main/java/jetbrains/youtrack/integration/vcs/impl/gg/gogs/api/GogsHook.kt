/*
 * Describes a webhook: type, subscribed events, active flag, optional config, id and secret.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

open class GogsHook(
    var type: String,
    var events: List<String>,
    var active: Boolean,
    var config: GogsHookConfig? = null,
    var id: String? = null,
    val secret: String? = null
  ) {
  /**
   * The no-arg form gives type "unknown", no events, inactive, and a default config.
   */
  constructor() : this("unknown", listOf(), false, GogsHookConfig())
}
