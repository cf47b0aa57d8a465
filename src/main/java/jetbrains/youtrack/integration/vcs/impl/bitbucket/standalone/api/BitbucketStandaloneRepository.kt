package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

class BitbucketStandaloneRepository {
  lateinit var slug: String
  /**
   * A personal repository's project has the key "~<user>".
   */
  lateinit var project: BitbucketStandaloneProject
}
