/*
 * Mutable email holder; the address must be assigned before reading, and blocked defaults to
 * false.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

open class SpaceEmail {
    lateinit var email: String
    var blocked: Boolean = false
}
