package jetbrains.youtrack.integration.vcs.plugin

import jetbrains.youtrack.core.configuration.ParameterLoader

/**
 * Switches of the VCS integrations, read from configuration parameters.
 */
object VCSFeatureFlagsConfiguration {
    /**
     * Space repositories ("projectKey/repo") whose processors must name the branches they monitor;
     * a comma-separated list, empty by default.
     */
    val MONITORED_SPACE_REPO_PATHS: Collection<String>
        get() = ParameterLoader.load("jetbrains.youtrack.vcs.space.monitoredRepoPaths")
            ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
}

/**
 * A feature flag, off unless its configuration parameter is "true".
 */
class VcsFeatureFlag(private val parameterName: String) {
    val isEnabled: Boolean get() = ParameterLoader.load(parameterName)?.toBoolean() ?: false
}

/**
 * Whether processors of the monitored Space repositories must have a branch specification.
 */
val spaceRequireMonitoredBranchesFlag = VcsFeatureFlag("jetbrains.youtrack.vcs.space.requireMonitoredBranches")
