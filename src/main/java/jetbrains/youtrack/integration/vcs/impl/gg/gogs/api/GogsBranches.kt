/*
 * A concrete branch list type, passed by GogsRest as branchesClass for decoding.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

open class GogsBranches : ArrayList<GogsBranch>()
