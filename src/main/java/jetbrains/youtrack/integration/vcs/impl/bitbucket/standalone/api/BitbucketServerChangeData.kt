/*
 * Holds one ref change of a push: the ref id, the hash range and the change type.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

class BitbucketServerChangeData {
  lateinit var refId: String
  var fromHash: String? = null
  lateinit var toHash: String
  lateinit var type: String
}
