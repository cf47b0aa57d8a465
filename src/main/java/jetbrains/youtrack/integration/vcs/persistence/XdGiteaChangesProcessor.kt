package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType

/**
 * A repository on a Gitea server. It keeps the Gogs processor's token and credentials; its own
 * entity type keeps it apart, so XdGiteaChangesProcessor.all() gives Gitea processors only.
 */
class XdGiteaChangesProcessor(entity: Entity) : XdGogsChangesProcessor(entity) {
    companion object : XdNaturalEntityType<XdGiteaChangesProcessor>()
}
