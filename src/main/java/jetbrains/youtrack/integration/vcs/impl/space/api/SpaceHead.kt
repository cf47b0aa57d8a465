/*
 * Mutable pair of head and ref strings; reading either before assignment throws.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

class SpaceHead {
    lateinit var head: String
    lateinit var ref: String
}
