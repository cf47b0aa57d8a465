package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

import com.fasterxml.jackson.annotation.JsonProperty

open class BitBucket20Repository {
    /**
     * Maps the JSON key "full_name", the "workspace/repo_slug" path a processor is matched against.
     */
    @JsonProperty("full_name")
    var fullName: String? = null
}
