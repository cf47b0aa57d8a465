/*
 * Space user profile, returned by SpaceVCSRest.getProfile; emails default to empty, name must be
 * set before reading.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

open class SpaceUserContact {
  var id: String? = null
  var username: String? = null
  var emails: List<SpaceEmail> = emptyList()
  lateinit var name: SpaceUserName
}
