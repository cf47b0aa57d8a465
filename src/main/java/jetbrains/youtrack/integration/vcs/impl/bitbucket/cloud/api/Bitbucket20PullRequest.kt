/*
 * Pull request data from Bitbucket, with id defaulting to 0. Timestamps are read from snake_case
 * keys. JsonRawValue makes Jackson write them back verbatim, without quoting, on serialization.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRawValue

open class Bitbucket20PullRequest {
    var id: Long = 0
    lateinit var title: String
    var description: String? = null
    lateinit var author: BitBucket20User
    lateinit var actor: BitBucket20User
    lateinit var state: String
    @JsonRawValue
    @JsonProperty("created_on")
    lateinit var createdOn: String
    @JsonRawValue
    @JsonProperty("updated_on")
    lateinit var updatedOn: String
    lateinit var destination: Bitbucket20PullRequestSource
    lateinit var source: Bitbucket20PullRequestSource
}
