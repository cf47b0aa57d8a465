package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.gap.GiteaServer
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.gap.GogsServer
import jetbrains.youtrack.integration.vcs.impl.github.gap.GitHubServer
import jetbrains.youtrack.integration.vcs.impl.space.gap.SpaceServer

/**
 * Each server type gets its own entity block with its own field text; the wording here is what the
 * REST documentation shows for that type.
 */
class VcsHostingServerRestDoc : GapDocContainer({
    /**
     * The blocks below repeat this id and url wording so all server types read alike.
     */
    entity<VcsHostingServer> {
        doc { "The basic entity that represents a VCS server." }
        field(VcsHostingServer::id) {
            doc { "The database ID of the server." }
        }
        field(VcsHostingServer::url) {
            doc { "The url of the server." }
        }
    }
    entity<GogsServer> {
        doc { "Represents a Gogs server." }
        field(GogsServer::id) {
            doc { "The database ID of the server." }
        }
        field(GogsServer::url) {
            doc { "The url of the server." }
        }
    }
    entity<GiteaServer> {
        doc { "Represents a Gitea server." }
        field(GiteaServer::id) {
            doc { "The database ID of the server." }
        }
        field(GiteaServer::url) {
            doc { "The url of the server." }
        }
    }
    entity<SpaceServer> {
        doc { "Represents a Space server." }
        field(SpaceServer::id) {
            doc { "The database ID of the server." }
        }
        field(SpaceServer::url) {
            doc { "The url of the server." }
        }
    }
    /**
     * Unlike the other server entities, GitHubServer documents only id here, so its url field gets
     * no description from this container.
     */
    entity<GitHubServer> {
        doc { "Represents a GitHub server." }
        field(GitHubServer::id) {
            doc { "The database ID of the server." }
        }
    }
})
