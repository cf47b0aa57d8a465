package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The hook's delivery settings. content_type is always "json", the form the receiver parses. The
 * no-argument form has an empty url and secret.
 */
open class GogsHookConfig(var url: String = "", var secret: String = "") {
  @JsonProperty("content_type")
  var contentType: String = "json"
}
