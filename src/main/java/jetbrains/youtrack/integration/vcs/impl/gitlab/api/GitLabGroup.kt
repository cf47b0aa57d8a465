package jetbrains.youtrack.integration.vcs.impl.gitlab.api

/**
 * Element type of GitLabGroups; no member is read yet.
 */
class GitLabGroup
