/*
 * Holds a pull request participant: the user, role, approval flag and status.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

class BitbucketStandaloneParticipant {
  lateinit var user: BitbucketStandaloneUser
  lateinit var role: String
  var approved: Boolean = false
  lateinit var status: String
}
