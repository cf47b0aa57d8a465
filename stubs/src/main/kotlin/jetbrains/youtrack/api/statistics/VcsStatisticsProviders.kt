// Stands in for the tracker platform's usage statistics providers of the VCS hosting integrations,
// looked up by the name "vcs<server entity type>" when a webhook is called.
package jetbrains.youtrack.api.statistics

import org.springframework.beans.factory.config.BeanFactoryPostProcessor
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory
import org.springframework.stereotype.Component

class FeatureStatisticsProvider(val feature: String) : StatisticsProvider {
    override fun toString() = feature
}

@Component
class VcsStatisticsProviders : BeanFactoryPostProcessor {
    override fun postProcessBeanFactory(factory: ConfigurableListableBeanFactory) =
        listOf("GitHubServer", "GitLabServer", "BitBucketCloudServer", "BitBucketStandaloneServer", "GiteaServer", "GogsServer",
            "SpaceServer", "GenericVcsChangesServer").forEach { factory.registerSingleton("vcs$it", FeatureStatisticsProvider("vcs$it")) }
}
