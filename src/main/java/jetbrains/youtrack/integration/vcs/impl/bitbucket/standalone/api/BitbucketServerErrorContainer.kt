/*
 * Wraps the error list of a Bitbucket Server response, which is empty by default.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

class BitbucketServerErrorContainer {
  var errors: List<BitbucketServerError> = listOf()
}
