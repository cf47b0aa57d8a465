/*
 * One branch as GitLab's branches API lists it; GitLabRest.loadBranches collects these page by
 * page.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab.api

class GitLabBranch {
    var name: String? = null
    var merged: Boolean = false
    var default: Boolean = false
}
