/*
 * Holds one code review participant's user and role; state may be null.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

open class SpaceCodeReviewParticipant {
    lateinit var user: SpaceUserContact
    lateinit var role: String
    var state: String? = null
}
