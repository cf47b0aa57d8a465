package jetbrains.youtrack.integration.vcs.impl.github

import org.eclipse.egit.github.core.PullRequest
import org.eclipse.egit.github.core.User

/**
 * A pull request of the repository "owner/name", the user who caused the event, and what happened
 * ("opened", "closed"...; the importer passes the state instead).
 */
class GitHubPullRequestEvent(val repositoryPath: String, val pullRequest: PullRequest, val sender: User, val action: String?)
