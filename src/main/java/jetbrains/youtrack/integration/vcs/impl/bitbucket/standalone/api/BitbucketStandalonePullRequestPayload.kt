package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

/**
 * Used for the pull request events other than "pr:deleted". The inherited actor is the user who
 * caused the event.
 */
class BitbucketStandalonePullRequestPayload : BitbucketStandaloneEventPayload() {
  lateinit var pullRequest: BitbucketStandalonePullRequest
}
