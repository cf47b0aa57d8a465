/*
 * A concrete list type of commits, usable as a Jackson target.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab.api

internal class GitlabCommits : ArrayList<GitLabCommit>()
