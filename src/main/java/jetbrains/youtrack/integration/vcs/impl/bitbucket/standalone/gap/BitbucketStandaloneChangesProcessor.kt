/*
 * Links a Bitbucket repository, reached through a configured server, to a stored access token and
 * a flag that marks project (not user) repositories. Repository URLs are parsed by the parsers
 * listed in the companion, and the first non-null result wins. When the superclass applies the
 * parsed path and branch, the project flag is also copied onto the persisted entity. Credentials
 * come from this entity's own token, or from the token of a processor object passed in.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.impl.gap.PathAndBranch
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdBitbucketStandaloneChangesProcessor

open class BitbucketStandaloneChangesProcessor : VcsHostingChangesProcessor() {
    override val xdEntity: XdBitbucketStandaloneChangesProcessor by entityDelegate()
    override val server: BitbucketStandaloneServer? by directed(BitbucketStandaloneServer::class.java).filter(noopSecurityFilter())
    /**
     * The token is never written to JSON output, but it is read from JSON input.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var token: String? by string()
    val projectRepo: Boolean by boolean()

    companion object {
        // List order sets priority: web URLs are tried before clone URLs, and the earlier parser's
        // result is used when both match.
        val parsers: List<BitbucketStandaloneUrlsParser> = listOf(BitbucketStandaloneWebRepoUrlParser(), BitbucketStandaloneHttpCloneRepoUrlParser())
    }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // After the shared fields are updated, the token is also copied from the incoming entity.
        this.apply(that, BitbucketStandaloneChangesProcessor::token)
    }


    /**
     * With no pojo, this entity's own token is used. Otherwise the pojo is cast to this class and
     * its token is resolved through getFromPojoOrFind.
     */
    override fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDTO = if (pojo == null)
        CredentialsDTO(token)
    else {
        val token = (pojo as BitbucketStandaloneChangesProcessor).getFromPojoOrFind(BitbucketStandaloneChangesProcessor::token, true)
        CredentialsDTO(token)
    }

    override val defaultServer: String = "BitbucketStandaloneServer"

    override fun parseUrl(url: String, server: VcsHostingServer<*>): BitbucketStandalonePathAndBranch {
        return parsers.mapNotNull { it.parse(url) }.firstOrNull() ?: throw IllegalArgumentException("Failed to parse repository url")
    }

    override fun applyPathAndBranch(pathAndBranch: PathAndBranch, url: String) {
        super.applyPathAndBranch(pathAndBranch, url)
        // Only this parser result type carries the project flag, so for any other PathAndBranch
        // the stored flag stays as it was.
        if (pathAndBranch is BitbucketStandalonePathAndBranch) {
            xdEntity.projectRepo = pathAndBranch.projectRepo
        }
    }
}
