/*
 * A concrete list type of users, usable as a Jackson target.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab.api

internal class GitLabUsers : ArrayList<GitLabUser>()
