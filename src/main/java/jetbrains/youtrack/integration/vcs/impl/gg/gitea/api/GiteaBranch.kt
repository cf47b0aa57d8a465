/*
 * Gitea branch type that adds no members to GogsBranch.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gitea.api

import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsBranch

open class GiteaBranch : GogsBranch()
