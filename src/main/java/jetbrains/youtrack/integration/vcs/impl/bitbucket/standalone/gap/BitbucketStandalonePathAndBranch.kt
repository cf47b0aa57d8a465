package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.gap

import jetbrains.youtrack.integration.vcs.impl.gap.PathAndBranch

/**
 * projectRepo is true for a repository of a project ("projects/KEY/..."), false for a personal
 * one ("users/name/..." or "~name").
 */
class BitbucketStandalonePathAndBranch(path: String, branch: String?, val projectRepo: Boolean) : PathAndBranch(path, branch)
