/*
 * Holds one batch of entity-type-to-processor-wrapper pairs, which VcsHostingProcessorsTypeMapping
 * merges with other batches.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingChangesProcessor

import kotlinx.dnq.XdEntityType

class VcsHostingChangesProcessorMappingContainer(
    val awares: List<Pair<XdEntityType<*>, Class<out VcsHostingChangesProcessor>>>
) {
    /**
     * Lets callers list the pairs directly, as the configuration bean does.
     */
    constructor(vararg pairs: Pair<XdEntityType<*>, Class<out VcsHostingChangesProcessor>>)
            : this(pairs.toList())
}
