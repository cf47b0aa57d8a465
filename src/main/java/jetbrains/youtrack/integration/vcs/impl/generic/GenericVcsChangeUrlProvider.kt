/*
 * Builds commit links for generic VCS processors by substituting a hash for the $hash$ placeholder
 * in the processor's path template. The relative-URL forms are unsupported and throw
 * IllegalStateException.
 */
package jetbrains.youtrack.integration.vcs.impl.generic

import jetbrains.youtrack.integration.persistence.vcs.XdAbstractVcsItem
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.vcs.impl.AbstractVcsHostingUrlProvider
import jetbrains.youtrack.integration.vcs.persistence.XdGenericVcsChangesProcessor

object GenericVcsChangeUrlProvider : AbstractVcsHostingUrlProvider<XdGenericVcsChangesProcessor>() {

    /**
     * Only changes get a hash-specific link. For example, path "/c/$hash$" with version "abc1"
     * gives "/c/abc1", and a null version inserts "unknown". Other items use the processor-level
     * URL.
     */
    override fun urlOf(processor: XdGenericVcsChangesProcessor, vcsItem: XdAbstractVcsItem): String =
        when (vcsItem) {
            is XdVcsChange -> processor.path!!.replace("\$hash\$", vcsItem.version ?: "unknown")
            else -> urlOf(processor)
        }

    /**
     * Every occurrence of the placeholder is replaced, and a path without it is returned
     * unchanged.
     */
    override fun urlOf(processor: XdGenericVcsChangesProcessor, hash: String) =
        processor.path!!.replace("\$hash\$", hash)

    override fun relativeVcsURL(processor: XdGenericVcsChangesProcessor): String =
        throw IllegalStateException()

    override fun relativeVcsURL(processor: XdGenericVcsChangesProcessor, hash: String?): String =
        throw IllegalStateException()

    override fun relativePullRequestURL(processor: XdGenericVcsChangesProcessor, vcsItem: XdPullRequest): String =
        throw IllegalStateException()
}
