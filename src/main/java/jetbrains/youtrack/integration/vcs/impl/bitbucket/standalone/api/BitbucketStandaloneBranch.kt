/*
 * Describes a branch ref by its full id, display id and type.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

class BitbucketStandaloneBranch {
  lateinit var id: String
  lateinit var displayId: String
  lateinit var type: String
}
