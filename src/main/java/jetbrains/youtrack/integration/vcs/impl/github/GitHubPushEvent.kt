package jetbrains.youtrack.integration.vcs.impl.github

import org.eclipse.egit.github.core.Commit

/**
 * A push to the repository "owner/name": its commits and the full ref pushed to, e.g.
 * "refs/heads/main".
 */
class GitHubPushEvent(val repositoryPath: String, val commits: List<Commit>, val ref: String?)
