package jetbrains.youtrack.integration.vcs.impl.gap

import java.net.URI

import javax.ws.rs.BadRequestException

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.integration.gap.ChangesProcessor
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.Localization
import jetbrains.youtrack.integration.vcs.impl.vcsHostingsServiceRegistry
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingServer
import jetbrains.youtrack.integration.vcs.vcsHostingServersTypeMapping

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence

/**
 * The REST side of a hosting processor. Each hosting kind subclasses it with its server class,
 * its credentials and the way it reads a repository URL; unmapped processors are wrapped by this
 * class itself.
 */
open class VcsHostingChangesProcessor : ChangesProcessor() {
    override val xdEntity: XdVcsHostingChangesProcessor by entityDelegate()

    /**
     * Narrowed by each kind to its own server class.
     */
    open val server: VcsHostingServer<*>? by directed(VcsHostingServer::class.java)

    /**
     * The simple name of the kind's server class (compared ignoring case): its servers are the
     * ones a processor of the kind may use.
     */
    open val defaultServer: String = "VcsHostingServer"

    /**
     * The repository URL, input only: a full URL, or one relative to the server's URL. On update it
     * gives the server (when none is named), the path and, if the URL names one, the branch.
     */
    var url by string()

    var path by string()

    var branchSpecification by string().by("branch")

    private var heldEnabled = true

    var enabled: Boolean
        get() = if (boundEntity != null) xdEntity.enabled else heldEnabled
        set(value) {
            if (boundEntity != null) xdEntity.enabled = value else heldEnabled = value
        }

    var changesProcessingOption by directed(VcsChangesProcessingOption::class.java)

    /**
     * The credentials of this processor, or, given a pojo of the same kind read from a request,
     * the ones it carries (the stored ones where it carries none).
     */
    open fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDTO = xdEntity.credentials

    /**
     * Splits a repository URL relative to the server into path and branch; throws
     * IllegalArgumentException for a URL the kind cannot read.
     */
    open fun parseUrl(url: String, server: VcsHostingServer<*>): PathAndBranch = PathAndBranch(url)

    /**
     * Sets the path and, when the URL named one, the branch specification.
     */
    open fun applyPathAndBranch(pathAndBranch: PathAndBranch, url: String) {
        xdEntity.path = pathAndBranch.path
        pathAndBranch.branch?.let { xdEntity.branch = it }
    }

    /**
     * Copies the settings every processor has: project, enabled, path and branch specification.
     */
    fun updateBasicFrom(that: VcsHostingChangesProcessor) {
        super.updateFrom(that)
        applyLink(that, ChangesProcessor::project)
        apply(that, VcsHostingChangesProcessor::enabled)
        apply(that, VcsHostingChangesProcessor::path)
        apply(that, VcsHostingChangesProcessor::branchSpecification)
    }

    override fun updateFrom(that: Entity) {
        that as VcsHostingChangesProcessor
        updateBasicFrom(that)
        applyLink(that, VcsHostingChangesProcessor::changesProcessingOption)
        if (that.provides(VcsHostingChangesProcessor::url)) {
            val url = that.url?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw LocalizedBadRequestException(Localization.incorrectURL, that.url)
            val server = serverFor(that, url)
            val serverUrl = server.url.removeSuffix("/")
            val relativeUrl = (if (url.startsWith("$serverUrl/", true)) url.substring(serverUrl.length) else url).trim('/')
            val pathAndBranch = try {
                parseUrl(relativeUrl, vcsHostingServersTypeMapping.wrap(server.entity))
            } catch (e: IllegalArgumentException) {
                throw BadRequestException(e.message, e)
            }
            applyPathAndBranch(pathAndBranch, url)
        } else if (that.server != null || xdEntity.isNew) {
            serverFor(that, null)
        }
    }

    /**
     * The server the request names, which must be of this kind; else, for a full URL, the server of
     * this kind at its base URL, added when there is none; else the current server, or the first
     * of the kind. The processor is linked to it.
     */
    private fun serverFor(that: VcsHostingChangesProcessor, url: String?): XdVcsHostingServer {
        val kind = vcsHostingServersTypeMapping.entityTypeOf(defaultServer)
        val named = that.server?.let { it.boundEntity ?: it.id?.let { id -> XodusDatabase.findEntity(id) } }
        val server = when {
            named != null -> {
                if (kind != null && kind.entityType != named.type) {
                    throw BadRequestException(Localization.wrongServerType(named.type, defaultServer))
                }
                XdVcsHostingServer.wrap(named)
            }
            kind != null && url != null && url.isFullUrl() -> serverAt(kind, url, that)
            else -> xdEntity.entity.getLink("server")?.let { XdVcsHostingServer.wrap(it) }
                ?: kind?.all()?.asSequence()?.firstOrNull() as XdVcsHostingServer?
                ?: throw LocalizedBadRequestException(Localization.incorrectURL, url)
        }
        xdEntity.entity.setLink("server", server.entity)
        return server
    }

    private fun serverAt(kind: XdEntityType<*>, url: String, that: VcsHostingChangesProcessor): XdVcsHostingServer {
        val baseUrl = vcsHostingsServiceRegistry.serviceOf(xdEntity).extractServerURL(url, xdEntity, null) { credentials(that) }
        return kind.all().asSequence().map { it as XdVcsHostingServer }.firstOrNull { it.url.removeSuffix("/").equals(baseUrl, true) }
            ?: run {
                if (!security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) {
                    throw BadRequestException(Localization.youAreNotAllowedToAddNewConnectionsToVcsServers())
                }
                (kind.new() as XdVcsHostingServer).also { it.url = baseUrl }
            }
    }

    private fun String.isFullUrl() = try {
        URI(this).let { it.scheme != null && it.host != null }
    } catch (e: Exception) {
        false
    }
}
