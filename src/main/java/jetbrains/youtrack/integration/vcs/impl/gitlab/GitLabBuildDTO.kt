package jetbrains.youtrack.integration.vcs.impl.gitlab

import jetbrains.youtrack.integration.service.ci.BuildDTO
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabHookJobPayload
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor

/**
 * A finished GitLab job as a build. Its number is the pipeline id, which the build link
 * ("<project>/-/pipelines/<number>") points at; the issues are looked up in the commit messages.
 */
class GitLabBuildDTO(payload: GitLabHookJobPayload, commits: List<String>, processor: XdGitLabChangesProcessor) : BuildDTO() {
    init {
        number = payload.pipelineId?.toString()
        status = payload.buildStatus
        messages = commits
    }
}
