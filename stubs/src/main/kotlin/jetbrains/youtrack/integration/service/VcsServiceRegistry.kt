// Stands in for the tracker's platform: finds the service of a changes processor.
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import org.springframework.stereotype.Service

/**
 * The service bean whose entity type is the processor's own type, else the one whose type the
 * processor's type extends.
 */
@Service
class VcsServiceRegistry(private val services: List<AbstractVcsService<*>>) {

    fun serviceOf(processor: XdVcsChangeProcessor): AbstractVcsService<*> =
        services.firstOrNull { it.entityType.entityType == processor.entity.type }
            ?: services.firstOrNull { it.entityType.entityClass.isInstance(processor) }
            ?: throw IllegalStateException("No VCS service for ${processor.entity.type}")
}
