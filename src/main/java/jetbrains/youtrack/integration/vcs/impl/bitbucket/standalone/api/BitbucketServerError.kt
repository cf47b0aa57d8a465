/*
 * Holds one Bitbucket Server error entry: a message with optional context.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

class BitbucketServerError {
  var context: String? = null
  lateinit var message: String
}
