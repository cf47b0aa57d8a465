package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

open class BitBucket20Push {
    /**
     * One entry per ref updated by the push. Empty when the JSON has none.
     */
    var changes: List<BitBucket20Changes> = emptyList()
}
