/*
 * Rewrites the stored repository settings of GitLab, Bitbucket and GitHub change processors into
 * one path of the form owner/name, then removes the raw properties it was built from. Old values
 * are read by name from the underlying entity through the private get operator. For each processor
 * the path is set first and clearObsolete runs after it, because the path is built from the very
 * properties it nulls. The refactoring is marked applied once all three processor kinds are done.
 */
package jetbrains.youtrack.integration.vcs.refactoring

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence

class RefactoringMigrateToRepositoryPath : XdRefactoring() {
    override val name: String = "jetbrains.youtrack.integration.github.refactoring.RefactoringMigrateToRepositoryPath"

    override fun apply() {
        XdGitLabChangesProcessor.all().asSequence().forEach { processor ->
            processor.path = processor["handle"] ?: ((processor.repoOwnerName?.ifEmpty { null } ?: processor["login"])
            .toString() + "/" + processor.repoName).replace(" ", "")

            processor.clearObsolete("handle", "login")
        }
        XdBitBucketChangesProcessor.all().asSequence().forEach { processor ->
            val repoName = processor["slug"] ?: processor.repoName
            // A null owner leaves an empty prefix, so the path starts with "/"; otherwise the
            // owner's first letter is upper-cased, e.g. "team" gives "Team/...".
            processor.path = (processor.repoOwnerName?.capitalize() ?: "") + "/" + repoName

            processor.clearObsolete("slug")
        }
        XdGitHubChangesProcessor.all().asSequence().forEach { processor ->
            processor.path = processor.repoOwnerName + '/' + processor.repoName

            processor.clearObsolete("login", "password")
        }
        markApplied()
    }

    /**
     * Always nulls the owner and name, plus each extra property name passed in.
     */
    private fun XdVcsHostingChangesProcessor.clearObsolete(vararg additionals: String) {
        PrimitiveAssociationSemantics.set(entity, "repoOwnerName", null)
        PrimitiveAssociationSemantics.set(entity, "repoName", null)
        additionals.forEach {
            PrimitiveAssociationSemantics.set(entity, it, null)
        }
    }

    private val XdVcsHostingChangesProcessor.repoName
        get() = get("repoName")

    private val XdVcsHostingChangesProcessor.repoOwnerName
        get() = get("repoOwnerName")

    /**
     * Returns null when the named property is not set.
     */
    private operator fun XdVcsHostingChangesProcessor.get(name: String): String? {
        return PrimitiveAssociationSemantics.get(entity, name, String::class.java, null) as String?
    }
}
