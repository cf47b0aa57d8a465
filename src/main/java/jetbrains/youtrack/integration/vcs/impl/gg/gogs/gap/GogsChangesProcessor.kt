/*
 * Configures a Gogs hosting connection by binding the persisted XdGogsChangesProcessor entity,
 * resolving its GogsServer and holding an access token that JSON can set but never reads back.
 * credentials builds a CredentialsDTO from that token, updateFrom copies the token after the
 * shared fields, and parseUrl splits a repository URL into path and branch.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.impl.gap.PathAndBranch
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdGogsChangesProcessor

open class GogsChangesProcessor : VcsHostingChangesProcessor() {
    override val defaultServer: String = "GogsServer"

    override val xdEntity: XdGogsChangesProcessor by entityDelegate()

    override val server: GogsServer? by directed(GogsServer::class.java).filter(noopSecurityFilter())

    /**
     * The getter is hidden from JSON while the setter stays bound, so clients can write the token
     * but serialized output never contains it.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var token: String? by string()

    override fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDTO {
        if (pojo == null) {
            return CredentialsDTO(token)
        }
        // The cast requires the pojo to be a GogsChangesProcessor; any other subclass throws
        // ClassCastException.
        return CredentialsDTO((pojo as GogsChangesProcessor).getFromPojoOrFind(GogsChangesProcessor::token, true))
    }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        this.apply(that, GogsChangesProcessor::token)
    }

    override fun parseUrl(url: String, server: VcsHostingServer<*>): PathAndBranch =
            if (url.contains("/src/")) {
                PathAndBranch(url.substringBefore("/src/"), url.substringAfter("/src/").takeIf { it != "master" })
            } else {
                PathAndBranch(url)
            }
}
