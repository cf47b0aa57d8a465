/*
 * Watches changes to GitLab change processors, and when one goes from having no build processors
 * to having some, updates its webhook through REST with the current credentials.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.isNotEmpty
import org.springframework.stereotype.Component

@Component
class GitLabCIWebHookListener(private val gitlabService: GitLabService) : SelfRegisteredXdListener<XdGitLabChangesProcessor>() {
  override fun updatedSync(old: XdGitLabChangesProcessor, current: XdGitLabChangesProcessor) {
    if (old.buildProcessors.isEmpty() && current.buildProcessors.isNotEmpty()) {
      gitlabService.rest(current).updateWebhook(current.credentials)
    }
  }
}
