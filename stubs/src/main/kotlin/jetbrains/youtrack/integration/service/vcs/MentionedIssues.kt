// Stands in for the tracker's platform: finds the issues a text mentions.
package jetbrains.youtrack.integration.service.vcs

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull

private val issueIdPattern = Regex("\\b([A-Za-z][A-Za-z0-9_]*)-(\\d+)\\b")

/**
 * The existing issues whose ids ("<project short name>-<number>") occur in the texts.
 */
internal fun mentionedIssues(texts: List<String?>): List<XdIssue> =
    texts.filterNotNull().flatMap { issueIdPattern.findAll(it).toList() }.mapNotNull { match ->
        val (shortName, number) = match.destructured
        val project = XdProject.all().asSequence().firstOrNull { it.shortName.equals(shortName, true) }
        project?.issues?.firstOrNull { it.numberInProject == number.toLong() }
    }.distinct()
