/*
 * SpacePrincipalDetails carrying a name and email, both required before reading.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

class SpaceUserWithEmailPrincipalDetails : SpacePrincipalDetails() {
  lateinit var name: String
  lateinit var email: String
}
