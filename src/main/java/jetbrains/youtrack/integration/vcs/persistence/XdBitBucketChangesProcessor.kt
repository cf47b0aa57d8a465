package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdProp
import kotlinx.dnq.xdRequiredLink

/**
 * A Bitbucket Cloud repository; path is "workspace/repo_slug". The API is called with HTTP Basic
 * authentication by login and app password.
 */
class XdBitBucketChangesProcessor(entity: Entity) : XdVcsHostingChangesProcessor(entity) {
    companion object : XdNaturalEntityType<XdBitBucketChangesProcessor>()

    override var server: XdBitBucketCloudServer by xdRequiredLink(XdBitBucketCloudServer)

    var login by xdProp("")

    var password by xdProp("")

    override val credentials: CredentialsDTO get() = CredentialsDTO(login, password)

    override fun hasChangesInCredentials(): Boolean =
        hasChanges(XdBitBucketChangesProcessor::login) || hasChanges(XdBitBucketChangesProcessor::password)
}
