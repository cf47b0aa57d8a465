/*
 * GitHub link settings, which GitHubService exposes as its urlProvider.
 */
package jetbrains.youtrack.integration.vcs.impl.github

import jetbrains.youtrack.integration.vcs.impl.VcsHostingUrlProvider
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubChangesProcessor

object GitHubUrlProvider : VcsHostingUrlProvider<XdGitHubChangesProcessor>() {
    override val commitPrefix = "commit"
    /**
     * Singular "pull", unlike the "pulls" that Gitea and Gogs use.
     */
    override val pullRequestPrefix = "pull"
}
