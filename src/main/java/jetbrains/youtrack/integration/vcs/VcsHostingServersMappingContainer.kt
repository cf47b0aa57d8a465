/*
 * Holds one batch of entity-type-to-server-wrapper pairs, which VcsHostingServersTypeMapping
 * merges with other batches.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer

import kotlinx.dnq.XdEntityType

class VcsHostingServersMappingContainer(
    val awares: List<Pair<XdEntityType<*>, Class<out VcsHostingServer<*>>>>
) {
    /**
     * The vararg form used by the configuration bean.
     */
    constructor(vararg pairs: Pair<XdEntityType<*>, Class<out VcsHostingServer<*>>>)
            : this(pairs.toList())
}
