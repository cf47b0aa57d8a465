package jetbrains.youtrack.integration.vcs.impl.gitlab.api

/**
 * The commit a job ran on, as the job event carries it.
 */
class GitLabJobCommit {
    var message: String? = null
}
