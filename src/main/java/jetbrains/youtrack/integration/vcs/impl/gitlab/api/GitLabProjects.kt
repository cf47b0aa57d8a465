/*
 * A concrete list type of projects, usable as a Jackson target.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab.api

internal class GitLabProjects : ArrayList<GitLabProject>()
