package jetbrains.youtrack.integration.vcs.impl.space.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.Localization
import jetbrains.youtrack.integration.vcs.impl.gap.PathAndBranch
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceChangesProcessor

open class SpaceChangesProcessor : VcsHostingChangesProcessor() {
    override val xdEntity: XdSpaceChangesProcessor by entityDelegate()
    override val server: SpaceServer? by directed(SpaceServer::class.java).filter(noopSecurityFilter())

    override val defaultServer: String = "SpaceServer"

    companion object {
        /**
         * Web URL of a repository, e.g. "p/prj/repositories/app/files" gives path "prj/app".
         */
        private val WEB_URL = Regex("""^/?p/([^/]+)/repositories/([^/?#]+)""")

        /**
         * Clone URL on a cloud server, whose git host puts the organization first, e.g.
         * "org/prj/app.git" gives path "prj/app".
         */
        private val CLOUD_CLONE_URL = Regex("""^/?[^/]+/([^/]+)/([^/]+)\.git$""")

        /**
         * Clone URL on an on-premises server: "prj/app.git", which does not name the server.
         */
        private val ON_PREMISES_CLONE_URL = Regex("""^/?[^/]+/[^/]+\.git$""")
    }

    /**
     * A Space processor has no credentials of its own: it uses those of the server's application,
     * the one named in the request if any.
     */
    override fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDTO {
        val spaceServer = if (pojo == null) server else (pojo as SpaceChangesProcessor).getFromPojoOrFind(SpaceChangesProcessor::server, true)
        return CredentialsDTO(spaceServer?.clientId, spaceServer?.clientSecret)
    }

    /**
     * The path is "projectKey/repository". Web and cloud clone URLs name no branch; on-premises
     * clone URLs are rejected, anything else is not a Space repository URL.
     */
    override fun parseUrl(url: String, server: VcsHostingServer<*>): PathAndBranch {
        WEB_URL.find(url)?.let { return PathAndBranch("${it.groupValues[1]}/${it.groupValues[2]}") }
        CLOUD_CLONE_URL.find(url)?.let { return PathAndBranch("${it.groupValues[1]}/${it.groupValues[2]}") }
        if (ON_PREMISES_CLONE_URL.matches(url)) {
            throw IllegalArgumentException(Localization.gitCloneNotSupportedForSpaceOnPremises())
        }
        throw IllegalArgumentException(Localization.invalidRepositoryFormat(url))
    }
}
