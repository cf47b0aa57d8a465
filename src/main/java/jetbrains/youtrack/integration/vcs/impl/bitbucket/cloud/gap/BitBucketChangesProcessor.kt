/*
 * Maps a Bitbucket Cloud changes-processor entity to its REST representation, holding the login
 * and password used to reach the hosting server. updateFrom copies these credentials from an
 * incoming entity after the base fields. credentials() builds a CredentialsDTO either from this
 * object or from a given pojo. parseUrl splits a repository URL into a path and an optional
 * branch.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.gap.ChangesProcessor
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.impl.gap.PathAndBranch
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor

open class BitBucketChangesProcessor : VcsHostingChangesProcessor() {
    override val xdEntity: XdBitBucketChangesProcessor by entityDelegate()

    /**
     * The linked server is resolved through directed() with a no-op security filter, so reading it
     * applies no extra access check.
     */
    override val server: BitBucketServer? by directed(BitBucketServer::class.java).filter(noopSecurityFilter())

    /**
     * The login is read and written through ChangesProcessor.securityFilter, unlike the password.
     */
    var login by string().filter(ChangesProcessor.securityFilter)
    /**
     * Jackson accepts the password when reading JSON but leaves it out of serialized output.
     */
    @set:JsonProperty
    @get:JsonIgnore
    var password by string()

    override val defaultServer: String = "BitBucketServer"

    /**
     * The base fields are copied first, then login and password are taken from that.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, BitBucketChangesProcessor::login)
        apply(that, BitBucketChangesProcessor::password)
    }

    /**
     * With no pojo the processor's own login and password are used; otherwise the pojo must be a
     * BitBucketChangesProcessor, and each field is read through getFromPojoOrFind.
     */
    override fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDTO =
        @Suppress("NAME_SHADOWING")
        if (pojo == null) CredentialsDTO(login, password)
        else {
            val pojo = pojo as BitBucketChangesProcessor
            CredentialsDTO(
                pojo.getFromPojoOrFind(BitBucketChangesProcessor::login, true),
                pojo.getFromPojoOrFind(BitBucketChangesProcessor::password, true)
            )
        }

    /**
     * Example: "team/repo/src/dev" splits into "team/repo" and "dev", which gives
     * PathAndBranch("team/repo", "dev"); "team/repo/src/a/b" has two segments after /src/, so the
     * whole URL is returned as the path.
     */
    override fun parseUrl(url: String, server: VcsHostingServer<*>): PathAndBranch {
        val split = url.split("/src/")
        if (split.size != 2
            || split[0].split("/").let { it.size < 2 }
            || split[1].split("/").let { it.size != 1 || it[0].isBlank() }
        ) return PathAndBranch(url)

        // Example: "team/repo/src/Master" compares equal ignoring case, so the branch is null.
        val branch = if (split[1].equals("master", true)) null else split[1]

        return PathAndBranch(split[0], branch)
    }
}
