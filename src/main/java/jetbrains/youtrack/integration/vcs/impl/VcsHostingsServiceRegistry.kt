/*
 * Finds the hosting service for a processor, typed by that processor's own class.
 */
package jetbrains.youtrack.integration.vcs.impl

import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

interface VcsHostingsServiceRegistry {
  fun <T : XdVcsHostingChangesProcessor> serviceOf(processor: T): VcsHostingService<T, *>
}
