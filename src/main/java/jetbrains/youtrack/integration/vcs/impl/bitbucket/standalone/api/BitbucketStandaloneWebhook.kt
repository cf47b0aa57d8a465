package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

class BitbucketStandaloneWebhook {
  /**
   * A number in the JSON, kept as text.
   */
  var id: String? = null
  var name: String? = null
  var url: String? = null
  /**
   * A new hook subscribes to pushes and to the pull request events.
   */
  var events: List<String> = listOf("repo:refs_changed", "pr:opened", "pr:merged", "pr:declined", "pr:deleted")
  var active: Boolean = true
  var configuration: BitbucketStandaloneWebHookConfiguration? = null
}
