/*
 * Holds one branch entry; its name must be set before reading.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

open class GogsBranch {
  lateinit var name: String
}
