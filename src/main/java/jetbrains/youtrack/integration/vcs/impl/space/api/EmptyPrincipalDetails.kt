/*
 * A principal details subtype that adds no fields of its own.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

class EmptyPrincipalDetails : SpacePrincipalDetails()
