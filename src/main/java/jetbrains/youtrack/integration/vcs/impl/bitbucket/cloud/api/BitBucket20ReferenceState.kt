package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

open class BitBucket20ReferenceState {
    /**
     * The branch name, without "refs/heads/".
     */
    var name: String? = null
    /**
     * The commit the ref points at.
     */
    var target: BitBucket20Commit? = null
}
