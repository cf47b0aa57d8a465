/*
 * Creates one GitHub, one GitLab and one Bitbucket Cloud server entity, then marks this
 * refactoring as applied.
 */
package jetbrains.youtrack.integration.vcs.refactoring

import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketCloudServer
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubServer
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabServer
import jetbrains.youtrack.refactoring.XdRefactoring

class RefactoringCreateDefaultHVCSServers : XdRefactoring() {
    override val name = "Create GitHub and Bitbucket servers, hookId int->long"

    override fun apply() {
        XdGitHubServer.new()
        XdGitLabServer.new()
        XdBitBucketCloudServer.new()

        // Called only after all three server entities are created.
        markApplied()
    }

}
