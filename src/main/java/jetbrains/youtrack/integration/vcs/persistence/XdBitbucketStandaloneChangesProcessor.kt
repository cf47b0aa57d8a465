package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdNullableProp
import kotlinx.dnq.xdProp
import kotlinx.dnq.xdRequiredLink

/**
 * A repository on a Bitbucket Server; path is "<owner>/<slug>", where owner is a project key or,
 * for a personal repository, a user slug. The API is called with a bearer token.
 */
class XdBitbucketStandaloneChangesProcessor(entity: Entity) : XdVcsHostingChangesProcessor(entity) {
    companion object : XdNaturalEntityType<XdBitbucketStandaloneChangesProcessor>()

    override var server: XdBitBucketStandaloneServer by xdRequiredLink(XdBitBucketStandaloneServer)

    var token by xdNullableProp<String>()

    /**
     * True for a repository of a project, false for a personal one; set from the parsed URL.
     */
    var projectRepo by xdProp(false)

    /**
     * The first segment of REST and web paths: "projects" or "users".
     */
    val repoType: String get() = if (projectRepo) "projects" else "users"

    /**
     * The project key or user slug, the part of path before "/".
     */
    val repoOwner: String get() = path.orEmpty().substringBefore("/")

    /**
     * The repository slug, the part of path after "/".
     */
    val repoSlug: String get() = path.orEmpty().substringAfter("/")

    override val credentials: CredentialsDTO get() = CredentialsDTO(token)

    override fun hasChangesInCredentials(): Boolean = hasChanges(XdBitbucketStandaloneChangesProcessor::token)
}
