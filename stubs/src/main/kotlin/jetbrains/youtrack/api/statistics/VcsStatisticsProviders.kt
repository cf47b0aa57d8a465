// Stands in for the tracker platform's usage statistics providers of the VCS hosting integrations,
// looked up by the name "vcs<server entity type>" when a webhook is called.
package jetbrains.youtrack.api.statistics

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

class FeatureStatisticsProvider(val feature: String) : StatisticsProvider {
    override fun toString() = feature
}

@Configuration
open class VcsStatisticsProviders {
    @Bean("vcsGitHubServer")
    open fun gitHub(): StatisticsProvider = FeatureStatisticsProvider("vcsGitHubServer")

    @Bean("vcsGitLabServer")
    open fun gitLab(): StatisticsProvider = FeatureStatisticsProvider("vcsGitLabServer")

    @Bean("vcsBitBucketCloudServer")
    open fun bitBucketCloud(): StatisticsProvider = FeatureStatisticsProvider("vcsBitBucketCloudServer")

    @Bean("vcsBitBucketStandaloneServer")
    open fun bitBucketStandalone(): StatisticsProvider = FeatureStatisticsProvider("vcsBitBucketStandaloneServer")

    @Bean("vcsGiteaServer")
    open fun gitea(): StatisticsProvider = FeatureStatisticsProvider("vcsGiteaServer")

    @Bean("vcsGogsServer")
    open fun gogs(): StatisticsProvider = FeatureStatisticsProvider("vcsGogsServer")

    @Bean("vcsSpaceServer")
    open fun space(): StatisticsProvider = FeatureStatisticsProvider("vcsSpaceServer")

    @Bean("vcsGenericVcsChangesServer")
    open fun generic(): StatisticsProvider = FeatureStatisticsProvider("vcsGenericVcsChangesServer")
}
