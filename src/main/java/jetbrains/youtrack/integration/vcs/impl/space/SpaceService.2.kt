package jetbrains.youtrack.integration.vcs.impl.space

private const val PROJECT_NAME = "[a-zA-Z0-9_-]+"

val ISSUES_TEMPLATE: (String, String, String, String) -> String = { url, value, projectKey, number ->
    "[$value]($url/p/${projectKey.removeSuffix("-t")}/issues/${number})"
}

val CR_TEMPLATE: (String, String, String, String) -> String = { url, value, projectKey, number ->
    "[$value]($url/p/${projectKey.removeSuffix("-cr")}/reviews/${number}/timeline)"
}
val MR_TEMPLATE: (String, String, String, String) -> String = { url, value, projectKey, number ->
    "[$value]($url/p/${projectKey.removeSuffix("-mr")}/reviews/${number}/files)"
}

/**
 * Group 1 is greedy but may contain hyphens, so "ABC-T-12" yields key "ABC-T" and number "12". The
 * number may be empty.
 */
private val ENTITIES_MENTIONS = Regex("""($PROJECT_NAME)-(\d*)""", RegexOption.IGNORE_CASE)
/**
 * Matches "@{a,b,c,d}" with four comma-free fields and keeps only the second field as the visible
 * name.
 */
private val USERS_MENTIONS = Regex("@\\{[^,]+,([^,]+),[^,]+,[^,]+}")


fun String.addPreviewsForSpaceItems(url: String): String {
    fun String.transformToLinks(regex: Regex): String {
        return this.replace(regex) {
            val projectKey = it.destructured.component1()
            val number = it.destructured.component2()

            val begin = it.range.first
            val end = it.range.last
            val beforeMatch = this.substring(0, begin).trim()
            // in case of markdown link should be excluded
            val afterMatch = this.substring(end, this.length - 1).trim()
            if (beforeMatch.endsWith("[") || afterMatch.startsWith("]")) {
                return@replace it.value
            }

            when {
                // Keys are lowercased first so the templates' lowercase removeSuffix calls match,
                // e.g. "ABC-T-12" becomes "[ABC-T-12](url/p/abc/issues/12)".
                projectKey.endsWith("-T", true) -> ISSUES_TEMPLATE(url, it.value, projectKey.lowercase(), number)
                projectKey.endsWith("-CR", true) -> CR_TEMPLATE(url, it.value, projectKey.lowercase(), number)
                projectKey.endsWith("-MR", true) -> MR_TEMPLATE(url, it.value, projectKey.lowercase(), number)
                else -> it.value
            }
        }
    }

    // trick, replace users mentions
    val usersReplacedMessage = this.replace(USERS_MENTIONS, "@$1")

    return usersReplacedMessage.transformToLinks(ENTITIES_MENTIONS)
}
