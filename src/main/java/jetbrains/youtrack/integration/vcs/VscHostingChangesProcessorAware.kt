/*
 * Converts persistent VCS hosting changes processors into their REST-facing wrappers. match
 * accepts any entity of the common hosting base type. wrap picks the wrapper class from the
 * entity's concrete persistent subtype and binds it to the same underlying entity through
 * XodusDatabase.wrap. The component keeps no state between calls.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gap.ChangesProcessorAware
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.gap.BitBucketChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.gap.BitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.generic.gap.GenericVcsChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.gap.GiteaChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.gap.GogsChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.github.gap.GitHubChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gitlab.gap.GitLabChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.space.gap.SpaceChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdBitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGenericVcsChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGiteaChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGogsChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

import org.springframework.stereotype.Component

@Component
class VscHostingChangesProcessorAware : ChangesProcessorAware {

    /**
     * Each branch pairs one persistent subtype with its wrapper class and passes processor.entity,
     * so the wrapper works on the stored entity itself. Example: an XdGitLabChangesProcessor
     * yields a GitLabChangesProcessor over the same entity.
     */
    override fun wrap(processor: XdVcsChangeProcessor): VcsHostingChangesProcessor {
        // A processor not listed below falls to the else branch, which throws a RuntimeException
        // naming the entity id. This includes a hosting subtype without its own branch, so each
        // new hosting type needs a branch here.
        return when (processor) {
            is XdBitBucketChangesProcessor -> XodusDatabase.wrap(BitBucketChangesProcessor::class.java, processor.entity)
            is XdGitHubChangesProcessor -> XodusDatabase.wrap(GitHubChangesProcessor::class.java, processor.entity)
            is XdGitLabChangesProcessor -> XodusDatabase.wrap(GitLabChangesProcessor::class.java, processor.entity)
            is XdGiteaChangesProcessor -> XodusDatabase.wrap(GiteaChangesProcessor::class.java, processor.entity)
            is XdGogsChangesProcessor -> XodusDatabase.wrap(GogsChangesProcessor::class.java, processor.entity)
            is XdBitbucketStandaloneChangesProcessor -> XodusDatabase.wrap(BitbucketStandaloneChangesProcessor::class.java, processor.entity)
            is XdSpaceChangesProcessor -> XodusDatabase.wrap(SpaceChangesProcessor::class.java, processor.entity)
            is XdGenericVcsChangesProcessor -> XodusDatabase.wrap(GenericVcsChangesProcessor::class.java, processor.entity)
            else -> throw RuntimeException("Unknown vcs hosting changes processor ${processor.entity.toIdString()}")
        }
    }

    /**
     * Checks only the base type XdVcsHostingChangesProcessor, not the concrete subtypes that wrap
     * lists, so matching here does not by itself mean wrap can convert the processor.
     */
    override fun match(processor: XdVcsChangeProcessor): Boolean {
        return processor is XdVcsHostingChangesProcessor
    }
}
