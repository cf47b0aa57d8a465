/*
 * Mutable holder of a single id that must be assigned before it is read.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

class SpaceMember {
    lateinit var id: String
}
