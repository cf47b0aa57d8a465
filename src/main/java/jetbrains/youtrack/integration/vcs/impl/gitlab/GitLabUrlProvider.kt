/*
 * Builds GitLab web links, using the "-/" path prefixes for commits and merge requests, and links
 * builds to GitLab pipeline pages.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.persistence.buildId
import jetbrains.youtrack.integration.persistence.buildTypeId
import jetbrains.youtrack.integration.service.BuildUrlProvider
import jetbrains.youtrack.integration.vcs.impl.VcsHostingUrlProvider
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor

object GitLabUrlProvider : VcsHostingUrlProvider<XdGitLabChangesProcessor>(), BuildUrlProvider {
    override val commitPrefix = "-/commit"
    override val pullRequestPrefix = "-/merge_requests"

    override fun buildHref(server: XdVcsServer, build: XdBuild): String {
        // A trailing slash on the server URL is removed first; a base ending in "/", build type
        // "group/proj" and build id 42 give "base/group/proj/-/pipelines/42".
        return "${server.url.removeSuffix("/")}/${build.buildTypeId}/-/pipelines/${build.buildId}"
    }
}
