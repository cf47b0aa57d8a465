package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

class BitbucketStandaloneUser {
  /**
   * The login; reading it before it is set throws.
   */
  lateinit var name: String
  var emailAddress: String? = null
}
