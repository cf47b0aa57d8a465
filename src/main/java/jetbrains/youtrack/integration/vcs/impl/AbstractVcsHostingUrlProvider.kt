/*
 * Builds absolute commit links on a hosting server by joining the processor's server URL with a
 * relative path supplied by a subclass.
 */
package jetbrains.youtrack.integration.vcs.impl

import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.AbstractVcsUrlProvider
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

abstract class AbstractVcsHostingUrlProvider<PROCESSOR : XdVcsHostingChangesProcessor>
    : AbstractVcsUrlProvider<PROCESSOR>() {

    abstract fun relativeVcsURL(processor: PROCESSOR, hash: String?): String
    /**
     * A change is linked through its version, which is passed on as the hash.
     */
    override fun relativeVcsURL(processor: PROCESSOR, vcsItem: XdVcsChange): String = relativeVcsURL(processor, vcsItem.version)

    open fun urlOf(processor: PROCESSOR, hash: String): String {
        // The trailing slash is trimmed so that host/ plus a/b gives host/a/b rather than a double
        // slash.
        return "${processor.server.url.removeSuffix("/")}/${relativeVcsURL(processor, hash)}"
    }
}
