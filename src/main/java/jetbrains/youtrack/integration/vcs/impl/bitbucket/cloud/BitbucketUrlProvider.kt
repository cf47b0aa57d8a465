/*
 * Supplies only the link segments for Bitbucket Cloud processors.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud

import jetbrains.youtrack.integration.vcs.impl.VcsHostingUrlProvider
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor

/**
 * Web links of the site: "<server>/<workspace>/<repo>/commits/<hash>" and
 * "<server>/<workspace>/<repo>/pull-requests/<id>".
 */
object BitbucketUrlProvider : VcsHostingUrlProvider<XdBitBucketChangesProcessor>() {
    /**
     * The segment between the repository path and the commit hash.
     */
    override val commitPrefix = "commits"
    /**
     * The segment between the repository path and the pull request id.
     */
    override val pullRequestPrefix = "pull-requests"
}
