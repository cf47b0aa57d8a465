package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType

/**
 * A GitHub server: the public one (github.com, whose API GitHubRest calls at api.github.com) or a
 * self-hosted one, whose API is under "/api/v3" of its url.
 */
class XdGitHubServer(entity: Entity) : XdVcsHostingServer(entity) {
    companion object : XdNaturalEntityType<XdGitHubServer>()

    override val integrationType: String get() = "GitHub"

    /**
     * A new server is the public one.
     */
    override fun constructor() {
        super.constructor()
        url = "https://github.com"
    }
}
