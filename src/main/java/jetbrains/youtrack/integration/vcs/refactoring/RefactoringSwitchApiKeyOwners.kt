/*
 * Removes every API key from its owner's apiKeys link, reading the owner through the key's own
 * owner link; keys without an owner are skipped. The refactoring is then marked applied.
 */
package jetbrains.youtrack.integration.vcs.refactoring

import jetbrains.charisma.user.XdApiKey
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence

open class RefactoringSwitchApiKeyOwners : XdRefactoring() {
    override fun apply() {
        XdApiKey.all().asSequence().forEach { apiKey ->
            apiKey.entity.getLink("owner")?.deleteLink("apiKeys", apiKey.entity)
        }
        markApplied()
    }

    override val name = "jetbrains.youtrack.integration.github.refactoring.RefactoringSwitchApiKeyOwners"
}
