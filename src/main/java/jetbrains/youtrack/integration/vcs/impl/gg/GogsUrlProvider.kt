/*
 * Gogs link settings; the values match GiteaUrlProvider's, but this separate object is typed to
 * XdGogsChangesProcessor.
 */
package jetbrains.youtrack.integration.vcs.impl.gg

import jetbrains.youtrack.integration.vcs.impl.VcsHostingUrlProvider
import jetbrains.youtrack.integration.vcs.persistence.XdGogsChangesProcessor

/**
 * Gogs pages: "owner/repo/commit/<sha>" and "owner/repo/pulls/<number>".
 */
object GogsUrlProvider : VcsHostingUrlProvider<XdGogsChangesProcessor>() {
    override val commitPrefix = "commit"
    override val pullRequestPrefix = "pulls"
}
