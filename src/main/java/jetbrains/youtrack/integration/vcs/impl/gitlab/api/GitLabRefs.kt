/*
 * A concrete list type of refs, usable as a Jackson target.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab.api

internal class GitLabRefs : ArrayList<GitLabRef>()
