/*
 * Wraps an XdGitHubServer entity and pairs it with GitHub changes processors, both as a wrapper
 * class and as an entity type.
 */
package jetbrains.youtrack.integration.vcs.impl.github.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubServer

open class GitHubServer : VcsHostingServer<GitHubChangesProcessor>() {
    override val xdEntity: XdGitHubServer by entityDelegate()

    /**
     * Not an override, unlike changesProcessorType below; it gives the wrapper class, not the
     * entity type.
     */
    fun changesProcessorClass() = GitHubChangesProcessor::class.java

    /**
     * Final, so every subclass stays paired with XdGitHubChangesProcessor.
     */
    final override fun changesProcessorType() = XdGitHubChangesProcessor
}
