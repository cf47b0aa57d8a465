/*
 * Mutable principal with a name and a polymorphic details object, both required before reading.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

open class SpacePrincipal {
    lateinit var name: String
    lateinit var details: SpacePrincipalDetails
}
