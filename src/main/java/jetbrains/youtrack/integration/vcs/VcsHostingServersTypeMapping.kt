/*
 * Turns stored hosting-server entities into the wrapper class registered for their type, and maps
 * wrapper names back to entity types.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingServer

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel

import org.springframework.stereotype.Component

@Component("vcsHostingServersTypeMapping")
class VcsHostingServersTypeMapping(containers: Collection<VcsHostingServersMappingContainer>) : TypeMapping {
    /**
     * Built once from all injected containers; for a repeated entity type, the last pair wins.
     */
    private val mappings = containers.flatMap { it.awares }.toMap()
    /**
     * A lazily computed set of all registered wrapper classes.
     */
    override val allTypes: Set<Class<out DatabaseEntity>> by lazy { mappings.values.toSet() }
    override val baseEntityType: XdEntityType<*> = XdVcsHostingServer
    override val baseType: Class<out DatabaseEntity> = VcsHostingServer::class.java

    /**
     * The entity type wrapped by the class of that simple name, ignoring case, e.g. the type of
     * "GitHubServer"; null for a name no container maps.
     */
    fun entityTypeOf(wrapperName: String): XdEntityType<*>? =
        mappings.entries.firstOrNull { it.value.simpleName.equals(wrapperName, true) }?.key

    override fun wrap(it: Entity): VcsHostingServer<*> {
        // For example, an entity stored as XdGitLabServer is wrapped as GitLabServer. A type
        // XdModel does not know becomes XdVcsHostingServer, which no default container maps, so it
        // is wrapped as VcsHostingServer.
        val entityType = it.type
            .let { type -> XdModel.get(type)?.entityType } ?: XdVcsHostingServer

        val targetType = mappings.getOrDefault(entityType, VcsHostingServer::class.java)
        return XodusDatabase.wrap(targetType, it)
    }
}
