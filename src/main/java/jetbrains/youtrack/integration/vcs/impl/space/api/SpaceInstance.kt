/*
 * Immutable value holding one serverVersion string, with data-class equality and copy.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

data class SpaceInstance(
    val serverVersion: String

)
