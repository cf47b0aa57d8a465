/*
 * Adapts GitLab jobs to the generic BuildsIntegrationService. apply wraps each DTO in an adapter
 * for the build processor given at construction. The two issue-processing hooks have empty bodies,
 * so nothing happens at those steps. postProcessBuild stamps server and identifiers onto the
 * created build. The integration user is looked up inside a transaction.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.user.integrationUser.XdGitLabIntegrationUser
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.setBuildId
import jetbrains.youtrack.integration.persistence.setBuildTypeId
import jetbrains.youtrack.integration.persistence.setServer
import jetbrains.youtrack.integration.service.VcsCommonService
import jetbrains.youtrack.integration.service.ci.BuildsIntegrationService
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabBuildProcessor

class GitLabBuildsService(
  private val buildProcessor: XdGitLabBuildProcessor,
  override val vcsCommonService: VcsCommonService
) :
  BuildsIntegrationService<GitLabBuildDTO, GitLabBuildProcessingAdapter>() {

  override val integrationUser: XdUser
    get() = transactional { XdGitLabIntegrationUser.get() }

  override fun startProcessingIssues(
    adapter: GitLabBuildProcessingAdapter,
    dto: GitLabBuildDTO,
    query: String
  ) {
  }

  override fun startProcessingRelatedIssues(adapter: GitLabBuildProcessingAdapter, dto: GitLabBuildDTO) {

  }

  /**
   * The build id comes from the DTO number and the build type id from the processor path, which
   * ties the build to its server and project.
   */
  override fun postProcessBuild(build: XdBuild, adapter: GitLabBuildProcessingAdapter, dto: GitLabBuildDTO) {
    val processor = adapter.gitLabBuildProcessor.processor
    build.setServer(processor.server)
    build.setBuildId(dto.number)
    build.setBuildTypeId(processor.path)
  }

  fun apply(build: GitLabBuildDTO) {
    super.apply(build, GitLabBuildProcessingAdapter(buildProcessor))
  }
}
