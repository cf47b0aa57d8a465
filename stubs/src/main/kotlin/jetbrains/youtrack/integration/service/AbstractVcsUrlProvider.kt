// Stands in for the tracker's platform: the links of a VCS integration's repositories, changes and pull requests.
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.persistence.vcs.XdAbstractVcsItem
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange

/**
 * Absolute links are the URL of the processor's server (its "server" link) joined with the
 * relative ones the integration gives.
 */
abstract class AbstractVcsUrlProvider<P : XdVcsChangeProcessor> {

    abstract fun relativeVcsURL(processor: P): String

    abstract fun relativeVcsURL(processor: P, vcsItem: XdVcsChange): String

    abstract fun relativePullRequestURL(processor: P, vcsItem: XdPullRequest): String

    fun urlOf(processor: P): String = absolute(processor, relativeVcsURL(processor))

    open fun urlOf(processor: P, vcsItem: XdAbstractVcsItem): String = absolute(
        processor, when (vcsItem) {
            is XdVcsChange -> relativeVcsURL(processor, vcsItem)
            is XdPullRequest -> relativePullRequestURL(processor, vcsItem)
            else -> relativeVcsURL(processor)
        }
    )

    private fun absolute(processor: P, relative: String): String {
        val serverUrl = processor.entity.getLink("server")?.let { XdVcsServer.wrap(it).url } ?: ""
        return "${serverUrl.removeSuffix("/")}/$relative"
    }
}
