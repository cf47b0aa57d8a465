package jetbrains.youtrack.integration.vcs.impl.gitlab

import jetbrains.youtrack.integration.service.ci.BuildProcessingAdapter
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabBuildProcessor

/**
 * Gives the builds service the build processor a job was matched to.
 */
class GitLabBuildProcessingAdapter(val gitLabBuildProcessor: XdGitLabBuildProcessor) : BuildProcessingAdapter
