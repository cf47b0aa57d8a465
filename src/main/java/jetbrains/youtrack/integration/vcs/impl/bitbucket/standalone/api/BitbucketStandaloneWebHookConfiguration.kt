package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

class BitbucketStandaloneWebHookConfiguration {
  /**
   * The key the server signs each delivery with (X-Hub-Signature).
   */
  var secret: String? = null
}
