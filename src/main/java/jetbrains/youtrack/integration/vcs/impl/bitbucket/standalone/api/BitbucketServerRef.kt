/*
 * Names a ref by its full id and display id, together with its repository.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

class BitbucketServerRef {

  lateinit var id: String
  lateinit var displayId: String
  lateinit var repository: BitbucketStandaloneRepository
}
