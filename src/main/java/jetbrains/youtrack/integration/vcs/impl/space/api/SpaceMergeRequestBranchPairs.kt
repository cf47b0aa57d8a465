/*
 * Source and target branch info, both required before reading, with merged and stale flags
 * defaulting false.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

open class SpaceMergeRequestBranchPairs {
    var isMerged: Boolean = false
    var isStale: Boolean = false
    lateinit var sourceBranchInfo: MergeRequestBranchInfo
    lateinit var targetBranchInfo: MergeRequestBranchInfo
}
