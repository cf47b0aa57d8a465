/*
 * Builds hosting links relative to the processor's path, with subclasses supplying the commit and
 * pull request segments, e.g. "path/commitPrefix/hash".
 */
package jetbrains.youtrack.integration.vcs.impl

import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

abstract class VcsHostingUrlProvider<PROCESSOR : XdVcsHostingChangesProcessor> :
  AbstractVcsHostingUrlProvider<PROCESSOR>() {

  abstract val commitPrefix: String
  abstract val pullRequestPrefix: String

  override fun relativeVcsURL(processor: PROCESSOR, hash: String?) =
    "${processor.path}/$commitPrefix/$hash"

  /**
   * A null path gives an empty string here.
   */
  override fun relativeVcsURL(processor: PROCESSOR) = processor.path ?: ""

  override fun relativePullRequestURL(processor: PROCESSOR, vcsItem: XdPullRequest): String {
    return "${processor.path}/$pullRequestPrefix/${vcsItem.id}"
  }
}
