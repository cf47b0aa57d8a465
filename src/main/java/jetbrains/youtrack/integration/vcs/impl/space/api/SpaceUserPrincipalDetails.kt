package jetbrains.youtrack.integration.vcs.impl.space.api

/**
 * A Space member acting in the event; only the profile id is sent, the profile itself is loaded
 * separately. user is lateinit, so reading it before assignment throws.
 */
class SpaceUserPrincipalDetails : SpacePrincipalDetails() {
  lateinit var user: SpaceMember
}
