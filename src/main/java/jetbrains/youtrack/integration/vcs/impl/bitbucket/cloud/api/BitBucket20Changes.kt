package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

open class BitBucket20Changes {
    /**
     * The ref after the push; null when the push deleted it.
     */
    var new: BitBucket20ReferenceState? = null
    /**
     * The ref before the push; null when the push created it.
     */
    var old: BitBucket20ReferenceState? = null
    /**
     * Newest first, as the webhook delivers them.
     */
    var commits: List<BitBucket20Commit> = emptyList()
    /**
     * True when the webhook left out some of the pushed commits.
     */
    var truncated: Boolean = false
}
