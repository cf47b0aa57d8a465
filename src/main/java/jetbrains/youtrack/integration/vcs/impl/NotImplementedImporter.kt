package jetbrains.youtrack.integration.vcs.impl

/**
 * The importer of hosting kinds that have none: there is nothing to import, so both do nothing.
 */
object NotImplementedImporter : VcsDataImporter {
    override fun importPullRequests() {}

    override fun importCommits() {}
}
