package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType

/**
 * A GitLab server: gitlab.com or a self-managed one. Its url is the base the API lives under
 * ("<url>/api/v4").
 */
class XdGitLabServer(entity: Entity) : XdVcsHostingServer(entity) {
    companion object : XdNaturalEntityType<XdGitLabServer>()

    override val integrationType: String get() = "GitLab"

    /**
     * A new server is the public one.
     */
    override fun constructor() {
        super.constructor()
        url = "https://gitlab.com"
    }
}
