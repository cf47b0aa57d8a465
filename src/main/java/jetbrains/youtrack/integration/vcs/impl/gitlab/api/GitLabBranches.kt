package jetbrains.youtrack.integration.vcs.impl.gitlab.api

/**
 * A concrete, non-generic list type lets a mapper bind a JSON array of branches directly.
 */
class GitLabBranches : ArrayList<GitLabBranch>()
