/*
 * Parses clone URLs of the form "scm/[~]owner/repo[.git]" into a URL-encoded "owner/repo" path
 * with no branch, and marks it as a project repository unless the owner is prefixed with "~".
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.gap

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class BitbucketStandaloneHttpCloneRepoUrlParser : BitbucketStandaloneUrlsParser {
    private val regexp = "scm/(~)?([^/]+)/([^/]+)".toRegex()

    override fun parse(url: String): BitbucketStandalonePathAndBranch? {
        val result = regexp.find(url) ?: return null
        // Group 1 is empty only when there is no tilde. For example, "scm/PRJ/my repo.git" gives
        // "PRJ/my+repo" with the project flag true.
        val isProject = result.groupValues[1].isEmpty()
        val owner = URLEncoder.encode(result.groupValues[2], StandardCharsets.UTF_8.name())
        val repoName = URLEncoder.encode(result.groupValues[3].removeSuffix(".git"), StandardCharsets.UTF_8.name())
        return BitbucketStandalonePathAndBranch("$owner/$repoName", null, isProject)
    }

}
