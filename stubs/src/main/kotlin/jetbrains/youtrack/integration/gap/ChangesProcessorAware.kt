// Stands in for the tracker's platform: the beans that wrap changes processors for REST.
package jetbrains.youtrack.integration.gap

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

/**
 * Wraps the processors it matches in their REST wrapper class.
 */
interface ChangesProcessorAware {
    fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor

    fun match(processor: XdVcsChangeProcessor): Boolean
}
