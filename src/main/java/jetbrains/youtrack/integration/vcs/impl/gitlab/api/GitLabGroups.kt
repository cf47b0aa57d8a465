/*
 * A concrete list type of groups, usable as a Jackson target.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab.api

internal class GitLabGroups : ArrayList<GitLabGroup>()
