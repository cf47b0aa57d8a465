package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone

import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.vcs.impl.AbstractVcsHostingUrlProvider
import jetbrains.youtrack.integration.vcs.persistence.XdBitbucketStandaloneChangesProcessor

/**
 * Web links of the server: "<server>/projects/KEY/repos/<slug>" for a project repository and
 * "<server>/users/<name>/repos/<slug>" for a personal one, followed by "/commits/<hash>" or
 * "/pull-requests/<id>".
 */
object BitbucketStandaloneUrlProvider : AbstractVcsHostingUrlProvider<XdBitbucketStandaloneChangesProcessor>() {

  override fun relativeVcsURL(processor: XdBitbucketStandaloneChangesProcessor) =
    "${processor.repoType}/${processor.repoOwner}/repos/${processor.repoSlug}"

  override fun relativeVcsURL(processor: XdBitbucketStandaloneChangesProcessor, hash: String?) =
    "${relativeVcsURL(processor)}/commits/$hash"

  override fun relativePullRequestURL(processor: XdBitbucketStandaloneChangesProcessor, vcsItem: XdPullRequest) =
    "${relativeVcsURL(processor)}/pull-requests/${vcsItem.id}"
}
