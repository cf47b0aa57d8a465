// Stands in for the tracker's platform: branch specifications of VCS integrations.
package jetbrains.youtrack.integration.service.vcs

/**
 * A spec has one rule a line: "+:pattern" (or a bare pattern) admits the branches it matches,
 * "-:pattern" excludes them; "*" matches any text. An excluded branch, or one no rule admits,
 * gives null. Otherwise the result is the logical branch name: the text the first "*" of the
 * admitting rule matched, or the whole branch when the rule has no "*". For example the rule
 * "+:refs/heads/" followed by "*" gives "main" for "refs/heads/main".
 */
object BranchSpec {

    fun match(spec: String, branch: String): String? {
        val rules = spec.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (rules.any { it.startsWith("-:") && regexOf(it.removePrefix("-:")).matches(branch) }) {
            return null
        }
        for (rule in rules.filterNot { it.startsWith("-:") }) {
            val match = regexOf(rule.removePrefix("+:")).matchEntire(branch) ?: continue
            return match.groupValues.getOrNull(1) ?: branch
        }
        return null
    }

    private fun regexOf(pattern: String): Regex =
        Regex(pattern.trim().split("*").joinToString("(.*)") { Regex.escape(it) })
}
