/*
 * Parses browser URLs such as "projects/KEY/repos/name/browse?at=refs..." or
 * "users/NAME/repos/name" into an encoded "owner/repo" path, an optional branch, and a flag that
 * is true for "projects" URLs.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.gap

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

class BitbucketStandaloneWebRepoUrlParser : BitbucketStandaloneUrlsParser {
    /**
     * Group 2 is greedy, so the owner runs up to the last "/repos/". Group 6 captures the "?at="
     * value, starting from "refs".
     */
    private val regexp = "(projects|users)/(.*)/repos/([^/]*)(/browse)?(\\?at=(refs.*))?".toRegex()

    override fun parse(url: String): BitbucketStandalonePathAndBranch? {
        val result = regexp.find(url) ?: return null
        // For example, "projects/PRJ/repos/app/browse?at=refs%2Fheads%2Fmain" gives branch
        // "refs/heads/main" and path "PRJ/app". When there is no "at" parameter, the decoded value
        // is empty and becomes null.
        val branchName = URLDecoder.decode(result.groupValues[6], StandardCharsets.UTF_8.name()).takeIf { it.isNotEmpty() }
        val owner = URLEncoder.encode(result.groupValues[2], StandardCharsets.UTF_8.name())
        val repoName = URLEncoder.encode(result.groupValues[3], StandardCharsets.UTF_8.name())
        val repoPath = "$owner/$repoName"
        val kind = result.groupValues[1].toLowerCase(Locale.ROOT)
        return BitbucketStandalonePathAndBranch(repoPath, branchName, kind == "projects")
    }
}
