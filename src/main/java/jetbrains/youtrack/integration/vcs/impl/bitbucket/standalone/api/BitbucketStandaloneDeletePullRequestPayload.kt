/*
 * Payload for the pr:deleted event, carrying only the pull request.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

class BitbucketStandaloneDeletePullRequestPayload: BitbucketStandaloneEventPayload() {
  lateinit var pullRequest: BitbucketStandalonePullRequest
}
