/*
 * Holds a Bitbucket Server project by its numeric id and key.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

class BitbucketStandaloneProject {
  var id: Int = 0
  lateinit var key: String
}
