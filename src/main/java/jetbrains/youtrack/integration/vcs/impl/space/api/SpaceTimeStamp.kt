/*
 * Mutable timestamp with a numeric value defaulting to 0 and an iso string required before
 * reading.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

class SpaceTimeStamp {
    var timestamp: Long = 0
    lateinit var iso: String
}
