package jetbrains.youtrack.integration.vcs.impl.space

import jetbrains.youtrack.integration.vcs.VcsHostingChangesProcessorMappingContainer
import jetbrains.youtrack.integration.vcs.VcsHostingServersMappingContainer
import jetbrains.youtrack.integration.vcs.impl.space.gap.SpaceChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.space.gap.SpaceServer
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceServer

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Wrapper classes of the Space entities, kept beside the Space integration rather than among the
 * built-in ones; the type mappings merge every container bean.
 */
@Configuration
class SpaceVcsHostingTypesAware {
    @Bean
    fun spaceVcsHostingServerContainer() = VcsHostingServersMappingContainer(
        XdSpaceServer to SpaceServer::class.java
    )

    @Bean
    fun spaceVcsHostingChangesProcessorContainer() = VcsHostingChangesProcessorMappingContainer(
        XdSpaceChangesProcessor to SpaceChangesProcessor::class.java
    )
}
