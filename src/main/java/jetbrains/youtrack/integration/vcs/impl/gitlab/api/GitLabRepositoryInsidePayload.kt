package jetbrains.youtrack.integration.vcs.impl.gitlab.api

/**
 * The "repository" object of a webhook body; homepage is the project's web URL.
 */
class GitLabRepositoryInsidePayload {
    var homepage: String? = null
}
