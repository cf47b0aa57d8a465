/*
 * Holds one authorized right's code and name; reading either before it is set throws.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

open class SpaceApplicationAuthorizedRight {
    lateinit var rightCode: String
    lateinit var name: String
}
