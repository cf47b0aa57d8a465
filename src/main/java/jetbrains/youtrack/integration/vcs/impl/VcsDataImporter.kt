package jetbrains.youtrack.integration.vcs.impl

/**
 * Imports the history of a processor's repository: its open pull requests and its commits.
 */
interface VcsDataImporter {
    fun importPullRequests()

    fun importCommits()
}
