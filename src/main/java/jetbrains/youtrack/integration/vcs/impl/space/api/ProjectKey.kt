/*
 * Wraps a project key string; reading it before assignment throws.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

class ProjectKey {
  lateinit var key: String
}
