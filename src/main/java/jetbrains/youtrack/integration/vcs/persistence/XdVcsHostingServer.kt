package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink

/**
 * A hosting server (GitHub, GitLab, Bitbucket, Gitea, Gogs, Space, generic) that hosting processors
 * connect their repositories through. The url and the enabled flag come from XdVcsServer.
 */
abstract class XdVcsHostingServer(entity: Entity) : XdVcsServer(entity) {
    companion object : XdNaturalEntityType<XdVcsHostingServer>()

    /**
     * The key store entry the REST clients build their SSL context from; null for the default one.
     */
    var sslKey by xdLink(XdStorageEntry)

    /**
     * The name of the hosting kind shown in messages, e.g. "GitHub".
     */
    abstract val integrationType: String
}
