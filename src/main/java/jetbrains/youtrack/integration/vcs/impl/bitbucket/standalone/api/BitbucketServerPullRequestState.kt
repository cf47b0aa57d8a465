/*
 * The states a Bitbucket Server pull request carries in its JSON.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

enum class BitbucketServerPullRequestState {
  OPEN,
  MERGED,
  DECLINED
}
