package jetbrains.youtrack.integration.vcs.impl.gitlab.api

/**
 * Element type of GitLabProjects; no member is read yet.
 */
class GitLabProject
