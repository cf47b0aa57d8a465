/*
 * Gitea link settings, typed to XdGiteaChangesProcessor; the two prefixes are all it overrides in
 * the shared provider base.
 */
package jetbrains.youtrack.integration.vcs.impl.gg

import jetbrains.youtrack.integration.vcs.impl.VcsHostingUrlProvider
import jetbrains.youtrack.integration.vcs.persistence.XdGiteaChangesProcessor

/**
 * Gitea pages: "owner/repo/commit/<sha>" and "owner/repo/pulls/<number>".
 */
object GiteaUrlProvider : VcsHostingUrlProvider<XdGiteaChangesProcessor>() {
    override val commitPrefix = "commit"
    /**
     * Plural "pulls", unlike the singular "pull" in GitHubUrlProvider.
     */
    override val pullRequestPrefix = "pulls"
}
