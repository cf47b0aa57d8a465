/*
 * Webhook body with a required actor and optional push, repository and pull request sections; the
 * pull request is read from the "pullrequest" key.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

import com.fasterxml.jackson.annotation.JsonProperty

open class BitBucket20HookPayload {
    lateinit var actor: BitBucket20User
    var push: BitBucket20Push? = null
    var repository: BitBucket20Repository? = null
    @JsonProperty("pullrequest")
    var pullRequest: Bitbucket20PullRequest? = null
}
