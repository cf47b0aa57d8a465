/*
 * One pushed commit; date defaults to creation time in epoch milliseconds.
 */
package jetbrains.youtrack.integration.vcs.impl.generic.api

open class GenericServerCommit {
  lateinit var version: String
  var date = System.currentTimeMillis()
  lateinit var user: GenericUser
  var comment: String? = null
}
