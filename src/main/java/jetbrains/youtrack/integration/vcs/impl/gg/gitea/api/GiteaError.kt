package jetbrains.youtrack.integration.vcs.impl.gg.gitea.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The JSON error body Gitea answers with, e.g. {"message": "...", "url": "..."}; only the message
 * is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
open class GiteaError {
    var message: String = ""
}
