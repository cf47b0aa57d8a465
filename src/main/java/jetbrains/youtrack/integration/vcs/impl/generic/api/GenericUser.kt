/*
 * Commit author as sent in a generic webhook; email is optional.
 */
package jetbrains.youtrack.integration.vcs.impl.generic.api

open class GenericUser {
  lateinit var userName: String
  var email: String? = null
}
