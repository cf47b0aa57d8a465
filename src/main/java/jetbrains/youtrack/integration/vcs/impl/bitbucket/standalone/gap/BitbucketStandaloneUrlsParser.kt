package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.gap

interface BitbucketStandaloneUrlsParser {
    /**
     * Null when the url is not of the form this parser reads.
     */
    fun parse(url: String): BitbucketStandalonePathAndBranch?
}
