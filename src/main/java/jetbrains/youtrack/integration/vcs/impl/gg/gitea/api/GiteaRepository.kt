/*
 * Gogs repository model plus a ref string that throws if read before set.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gitea.api

import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsRepository

open class GiteaRepository : GogsRepository() {
    lateinit var ref: String
}
