/*
 * Binds a GitLab server to its persisted record and fixes GitLab changes processors as the
 * processors it owns.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabServer

open class GitLabServer : VcsHostingServer<GitLabChangesProcessor>() {
    override val xdEntity: XdGitLabServer by entityDelegate()
    /**
     * Gives the processors' API class; changesProcessorType below gives the matching persisted
     * entity type.
     */
    fun changesProcessorClass(): Class<GitLabChangesProcessor> = GitLabChangesProcessor::class.java
    /**
     * Final, so the persisted processor type cannot drift from changesProcessorClass in subclasses.
     */
    final override fun changesProcessorType(): XdGitLabChangesProcessor.Companion = XdGitLabChangesProcessor
}
