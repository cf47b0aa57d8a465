/*
 * One side of a pull request, used for both the source and the destination.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

open class Bitbucket20PullRequestSource {
    lateinit var branch: BitBucket20Branch
    lateinit var repository: BitBucket20Repository
}
