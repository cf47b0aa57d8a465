/*
 * Declares the Spring bean that pairs each stored hosting-server entity type with its wrapper
 * class. VcsHostingServersTypeMapping takes every such container through its constructor and
 * merges the pairs into one map. It uses that map both to wrap stored server entities and to find
 * an entity type from a wrapper's simple class name.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.gap.BitBucketServer
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.gap.BitbucketStandaloneServer
import jetbrains.youtrack.integration.vcs.impl.generic.gap.GenericVcsChangesServer
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.gap.GiteaServer
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.gap.GogsServer
import jetbrains.youtrack.integration.vcs.impl.github.gap.GitHubServer
import jetbrains.youtrack.integration.vcs.impl.gitlab.gap.GitLabServer
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketCloudServer
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketStandaloneServer
import jetbrains.youtrack.integration.vcs.persistence.XdGenericVcsChangesServer
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubServer
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabServer
import jetbrains.youtrack.integration.vcs.persistence.XdGiteaServer
import jetbrains.youtrack.integration.vcs.persistence.XdGogsServer

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import jetbrains.youtrack.integration.vcs.impl.space.gap.SpaceServer
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceServer

/**
 * A Spring configuration whose only bean is the server container below.
 */
@Configuration
class DefaultVcsHostingServerTypesAware {
    /**
     * The cloud Bitbucket entity type maps to BitBucketServer, whose simple name differs from the
     * entity type's name, so a name lookup through entityTypeOf must ask for "BitBucketServer".
     */
    @Bean
    fun defaultVcsHostingServerContainer() = VcsHostingServersMappingContainer(
        XdGitLabServer to GitLabServer::class.java,
        XdGitHubServer to GitHubServer::class.java,
        XdBitBucketCloudServer to BitBucketServer::class.java,
        XdGogsServer to GogsServer::class.java,
        XdGiteaServer to GiteaServer::class.java,
        XdBitBucketStandaloneServer to BitbucketStandaloneServer::class.java,
        XdGenericVcsChangesServer to GenericVcsChangesServer::class.java,
        XdSpaceServer to SpaceServer::class.java
    )
}
