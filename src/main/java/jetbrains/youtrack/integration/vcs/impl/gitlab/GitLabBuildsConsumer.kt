/*
 * Handles GitLab CI job webhook payloads and turns finished jobs into builds. A job is processed
 * only if its ref matches the branch specification and a build processor's job name matches the
 * payload's build name, ignoring case. Each build processor keeps one branch-info record per ref,
 * which stores the SHA of the last handled job. That SHA and the payload SHA bound a REST query
 * for the commit messages in between. The messages go into a GitLabBuildDTO, which
 * GitLabBuildsService applies.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab

import jetbrains.youtrack.integration.service.vcsCommonService
import jetbrains.youtrack.integration.vcs.impl.AbstractVcsPayloadConsumer
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabCommit
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabHookJobPayload
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabBranchInfo
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor
import kotlinx.dnq.query.toList
import mu.KLogging

class GitLabBuildsConsumer(override val vcsService: GitLabService, processor: XdGitLabChangesProcessor) :
  AbstractVcsPayloadConsumer<XdGitLabChangesProcessor, GitLabHookJobPayload>(vcsService, processor) {

  companion object : KLogging() {
    /**
     * Only jobs whose status is exactly one of these two strings produce a build; any other status
     * returns early.
     */
    private val states = hashSetOf("failed", "success")
  }

  override fun consume(payload: GitLabHookJobPayload) {
    val branch = matchesBranchSpec(payload.ref.asGitBranch())
    val jobName = "${payload.buildName}[${payload.buildId}] -> ${payload.sha}"
    if (branch == null) {
      logger.debug { "skip job $jobName: branch doesn't match branch specification" }
      return
    }
    val buildProcessor = processor.buildProcessors.toList()
      .find { it.jobName.equals(payload.buildName, true) }
    val sha = payload.sha

    if (buildProcessor != null && sha != null) {
      var firstJobInfo = false
      // The branch-info record is created before the status check, so the first job on a ref
      // registers the record even if its status is then skipped.
      val jobInfo = (buildProcessor.branchInfos.toList().find { it.ref == payload.ref.asGitBranch() } ?: XdGitLabBranchInfo.new {
        this.ref = payload.ref.asGitBranch()
        created = System.currentTimeMillis()
        lastJobSHA = sha
        this.buildProcessor = buildProcessor
        firstJobInfo = true
      })

      if (!states.contains(payload.buildStatus)) {
        logger.debug { "skip job with status ${payload.buildStatus}" }
        return
      }

      val api = vcsService.rest(processor)
      val buildService = GitLabBuildsService(buildProcessor, vcsCommonService)

      buildProcessor.lastJobDate = System.currentTimeMillis()

      // When branchIgnited is set, "~1" (git parent syntax) is appended, so a stored "abc" becomes
      // the range start "abc~1" and commit abc itself is included.
      val lastJobSha = jobInfo.lastJobSHA + (if (jobInfo.branchIgnited) "~1" else "")
      val currentSHA = payload.sha ?: return
      val currentCommitMessage = payload.commit?.message
      try {
        val commits = when {
          // With no earlier SHA for this ref, no range can be queried, so only the current
          // commit's message is used.
          firstJobInfo -> {
            processor.logInfo("received first job from $jobName from branch ${payload.ref}")
            listOfNotNull(currentCommitMessage)
          }
          else -> {
            val glCommits = when {
              // Equal SHAs, as when a job reruns on the same commit, skip the REST call and leave
              // just the current message.
              lastJobSha != currentSHA -> {
                processor.logInfo("getting commits $lastJobSha..$currentSHA")
                val gitLabCommits: List<GitLabCommit> =
                  api.commits(lastJobSha, currentSHA)
                processor.logInfo("got ${gitLabCommits.size} commits")
                gitLabCommits
              }
              else -> emptyList()
            }

            glCommits.map { it.message } + listOfNotNull(currentCommitMessage)
          }
        }
        val build = GitLabBuildDTO(payload, commits.filterNotNull(), processor)
        buildService.apply(build)
      } finally {
        if (jobInfo.branchIgnited) jobInfo.branchIgnited = false
        if (firstJobInfo) {
          processor.logInfo("move sha for $jobName from $lastJobSha to $currentSHA")
        } else {
          processor.logInfo("use $currentSHA for job $jobName")
        }
        jobInfo.lastJobSHA = currentSHA
      }
    } else {
      processor.logInfo("no suitable build processor for: ${payload.buildName}")
    }
  }
}
