package jetbrains.youtrack.integration.vcs.impl.gap

/**
 * A repository path and, when the repository URL names one, a branch, as parsed from the URL a
 * processor is given.
 */
open class PathAndBranch(val path: String, val branch: String? = null)
