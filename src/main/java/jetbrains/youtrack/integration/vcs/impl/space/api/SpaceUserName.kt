/*
 * First and last name of a Space user; reading either before it is set throws.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

open class SpaceUserName {
  lateinit var firstName: String
  lateinit var lastName: String
}
