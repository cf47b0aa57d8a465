/*
 * Declares the Spring bean that pairs each stored changes-processor entity type with the class
 * that wraps entities of that type. VcsHostingProcessorsTypeMapping receives every container of
 * this kind by injection and merges their pairs into one map. When it wraps a stored entity, it
 * looks up the wrapper class by that entity's type.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.gap.BitBucketChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.gap.BitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.generic.gap.GenericVcsChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.gap.GiteaChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.gap.GogsChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.github.gap.GitHubChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gitlab.gap.GitLabChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdBitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGenericVcsChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGiteaChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGogsChangesProcessor

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import jetbrains.youtrack.integration.vcs.impl.space.gap.SpaceChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceChangesProcessor

/**
 * A Spring configuration class whose only job is to contribute the bean below; other
 * configurations can add more containers of the same kind alongside it.
 */
@Configuration
class DefaultVcsHostingChangesProcessorTypesAware {
    /**
     * There are eight pairs, one for each hosting kind. Each entity type becomes a map key, so
     * listing a type twice keeps only the later class. For example, a stored
     * XdGitHubChangesProcessor entity is wrapped as GitHubChangesProcessor.
     */
    @Bean
    fun defaultVcsHostingChangesProcessorContainer() = VcsHostingChangesProcessorMappingContainer(
        XdGitLabChangesProcessor to GitLabChangesProcessor::class.java,
        XdGitHubChangesProcessor to GitHubChangesProcessor::class.java,
        XdBitBucketChangesProcessor to BitBucketChangesProcessor::class.java,
        XdGiteaChangesProcessor to GiteaChangesProcessor::class.java,
        XdGogsChangesProcessor to GogsChangesProcessor::class.java,
        XdBitbucketStandaloneChangesProcessor to BitbucketStandaloneChangesProcessor::class.java,
        XdGenericVcsChangesProcessor to GenericVcsChangesProcessor::class.java,
        XdSpaceChangesProcessor to SpaceChangesProcessor::class.java
    )
}
