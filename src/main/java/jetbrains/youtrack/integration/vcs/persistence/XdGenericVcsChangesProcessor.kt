package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredLink

/**
 * A processor of the generic kind. Its path is the URL template of a change, in which "$hash$"
 * stands for the version; its secret, if set, is the value senders put in the signature header.
 */
class XdGenericVcsChangesProcessor(entity: Entity) : XdVcsHostingChangesProcessor(entity) {
    companion object : XdNaturalEntityType<XdGenericVcsChangesProcessor>()

    override var server: XdGenericVcsChangesServer by xdRequiredLink(XdGenericVcsChangesServer)

    /**
     * Generic senders need no credentials.
     */
    override val credentials: CredentialsDTO get() = CredentialsDTO("")

    override fun hasChangesInCredentials(): Boolean = false
}
