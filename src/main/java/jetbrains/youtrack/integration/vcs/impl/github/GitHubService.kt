package jetbrains.youtrack.integration.vcs.impl.github

import com.google.gson.JsonParser
import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.VcsDataImporter
import jetbrains.youtrack.integration.vcs.impl.VcsHostingService
import jetbrains.youtrack.integration.vcs.impl.github.api.GitHubCommit
import jetbrains.youtrack.integration.vcs.impl.github.api.GitHubRest
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubChangesProcessor
import kotlinx.dnq.query.XdQuery
import org.eclipse.egit.github.core.PullRequest
import org.eclipse.egit.github.core.User
import org.eclipse.egit.github.core.client.GsonUtils
import org.springframework.stereotype.Service

@Service("gitHubService")
class GitHubService : VcsHostingService<XdGitHubChangesProcessor, GitHubRest>() {
    override val integrationType: String = "GitHub"
    override val entityType: XdGitHubChangesProcessor.Companion = XdGitHubChangesProcessor
    override val urlProvider: GitHubUrlProvider = GitHubUrlProvider

    override val queryAll: XdQuery<XdGitHubChangesProcessor>
        get() = XdGitHubChangesProcessor.all()

    override fun rest(processor: XdGitHubChangesProcessor) = GitHubRest(processor)

    override fun tryFindChange(processor: XdGitHubChangesProcessor, hash: String, change: VcsChange?): CommonChangeDTO? =
        GitHubChangesConsumer(this, processor).findCommit(hash)

    /**
     * The id is set after tweakChangeDto, so the stored version wins over any id set there.
     */
    override fun mapChange(change: XdVcsChange) = GitHubChangeDTO().also {
        tweakChangeDto(change, it)
        it.id = change.version
    }

    override fun newImporter(processor: XdGitHubChangesProcessor): VcsDataImporter =
        GitHubImporter(GitHubChangesConsumer(this, processor), GitHubPullRequestsConsumer(this, processor), rest(processor), processor)

    /**
     * The payload is the JSON of the hook call as it came. An event with "pull_request" goes to the
     * pull request consumer, one with "commits" (a push) to the changes consumer; any other event,
     * such as the ping sent when a hook is made, is left alone. The push's repository is not bound
     * as a whole, since its dates are numbers there.
     */
    override fun consume(processor: XdGitHubChangesProcessor, payload: Any) {
        val json = JsonParser.parseString(payload as String).asJsonObject
        val gson = GsonUtils.getGson()
        val repositoryPath = json.getAsJsonObject("repository")?.get("full_name")?.asString ?: ""
        when {
            json.has("pull_request") -> GitHubPullRequestsConsumer(this, processor).consume(GitHubPullRequestEvent(
                repositoryPath,
                gson.fromJson(json["pull_request"], PullRequest::class.java),
                gson.fromJson(json["sender"], User::class.java),
                json["action"]?.asString
            ))
            json.has("commits") -> GitHubChangesConsumer(this, processor).consume(GitHubPushEvent(
                repositoryPath,
                gson.fromJson(json["commits"], Array<GitHubCommit>::class.java).toList(),
                json["ref"]?.asString
            ))
        }
    }
}
