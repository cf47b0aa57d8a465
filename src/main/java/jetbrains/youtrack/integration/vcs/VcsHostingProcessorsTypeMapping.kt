/*
 * Turns stored changes-processor entities into instances of the wrapper class registered for their
 * entity type, falling back to the base processor class.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel

import org.springframework.stereotype.Component

import javax.inject.Inject

@Component("vcsHostingProcessorsTypeMapping")
class VcsHostingProcessorsTypeMapping : TypeMapping {
    /**
     * Filled by setMappingContainers; a type that appears in several containers keeps the class
     * from the last one merged.
     */
    private val mappings: MutableMap<XdEntityType<*>, Class<out VcsHostingChangesProcessor>> = HashMap()

    /**
     * Computed on first read and then kept, so it holds only what mappings contained at that
     * moment.
     */
    override val allTypes: Set<Class<out DatabaseEntity>> by lazy { mappings.values.toSet() }
    override val baseEntityType: XdEntityType<*> = XdVcsHostingChangesProcessor
    override val baseType: Class<out DatabaseEntity> = VcsHostingChangesProcessor::class.java

    @Inject
    fun setMappingContainers(containers: Collection<VcsHostingChangesProcessorMappingContainer>) {
        mappings.putAll(containers.flatMap { it.awares })
    }

    override fun wrap(it: Entity): VcsHostingChangesProcessor {
        // A type name unknown to XdModel falls back to the base entity type, which the default
        // container does not map, so the lookup below then returns VcsHostingChangesProcessor.
        val entityType = it.type
            .let { type -> XdModel.get(type)?.entityType } ?: XdVcsHostingChangesProcessor

        val targetType = mappings.getOrDefault(entityType, VcsHostingChangesProcessor::class.java)
        return XodusDatabase.wrap(targetType, it)
    }
}
