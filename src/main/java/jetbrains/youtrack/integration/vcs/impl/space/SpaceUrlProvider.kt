/*
 * Builds relative Space web paths for a repository, one of its revisions and a review timeline,
 * all from the processor's slash-separated path via meta. Every path starts with "p/" and the
 * path's first segment.
 */
package jetbrains.youtrack.integration.vcs.impl.space

import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.vcs.impl.AbstractVcsHostingUrlProvider
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceChangesProcessor

object SpaceUrlProvider : AbstractVcsHostingUrlProvider<XdSpaceChangesProcessor>() {
    override fun relativePullRequestURL(processor: XdSpaceChangesProcessor, vcsItem: XdPullRequest): String {
        val meta = meta(processor)
        return "p/${meta.first}/reviews/${vcsItem.id}/timeline"
    }

    override fun relativeVcsURL(processor: XdSpaceChangesProcessor): String {
        val meta = meta(processor)
        return "p/${meta.first}/repositories/${meta.second}"
    }

    override fun relativeVcsURL(processor: XdSpaceChangesProcessor, hash: String?): String {
        val meta = meta(processor)
        return "p/${meta.first}/repositories/${meta.second}/revision/$hash"
    }

    /**
     * Splits the path on "/" and keeps only the first two segments, so "proj/repo/extra" gives
     * ("proj", "repo"). A null path throws IllegalStateException, and a path with no "/" throws
     * IndexOutOfBoundsException.
     */
    fun meta(processor: XdSpaceChangesProcessor): Pair<String, String> {
        val path = checkNotNull(processor.path) { "Path cannot be null" }.split("/")
        return Pair(path[0], path[1])
    }
}
