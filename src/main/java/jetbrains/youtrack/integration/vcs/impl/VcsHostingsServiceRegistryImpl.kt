/*
 * Looks the service up in VcsServiceRegistry and casts it to a hosting service for the processor's
 * type.
 */
package jetbrains.youtrack.integration.vcs.impl

import jetbrains.youtrack.integration.service.VcsServiceRegistry
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

import org.springframework.stereotype.Service

@Service
class VcsHostingsServiceRegistryImpl(val serviceRegistry: VcsServiceRegistry) :
  VcsHostingsServiceRegistry {

  /**
   * Only the class is checked at runtime; a service that is not a VcsHostingService fails here
   * with ClassCastException.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : XdVcsHostingChangesProcessor> serviceOf(processor: T): VcsHostingService<T, *> =
    serviceRegistry.serviceOf(processor) as VcsHostingService<T, *>
}
