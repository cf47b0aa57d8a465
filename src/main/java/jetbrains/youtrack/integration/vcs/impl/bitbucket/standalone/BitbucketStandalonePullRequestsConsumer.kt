/*
 * Turns Bitbucket Server pull-request webhook payloads into CommonPullRequestDTO objects for the
 * shared pull-request consumer. The base class asks for the branch, repository path, title and
 * user metadata through the overrides here. createDto rewrites the description before it stores
 * it: attachment links become REST URLs on the configured server, and quoted user mentions become
 * single tokens. User metadata comes from BitbucketStandaloneUserResolver.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone

import java.util.Locale

import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonPullRequestDTO
import jetbrains.youtrack.integration.service.vcs.vcsPullRequestsService
import jetbrains.youtrack.integration.vcs.impl.AbstractPullRequestsConsumer
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api.BitbucketServerPullRequestState
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api.BitbucketStandalonePullRequestPayload
import jetbrains.youtrack.integration.vcs.persistence.XdBitbucketStandaloneChangesProcessor

import mu.KLogging

open class BitbucketStandalonePullRequestsConsumer(
    override val vcsService: BitBucketStandaloneService,
    processor: XdBitbucketStandaloneChangesProcessor
) : AbstractPullRequestsConsumer<XdBitbucketStandaloneChangesProcessor, BitbucketStandalonePullRequestPayload>(
    vcsService, processor, vcsPullRequestsService
), BitbucketStandaloneUserResolver {
    companion object : KLogging() {
        /**
         * Matches an optional "!" and then "[label](attachment:N/M)". Group 1 is the bracketed
         * label and group 2 is the number after the slash.
         */
        private val BB_MARKDOWN_ATTACHMENT_REGEXP = "!?(\\[[^]]*])\\(attachment:\\d*/(\\d*)\\)".toRegex()
        /**
         * Matches a mention written as @"name", where the quoted name may contain spaces, digits,
         * word characters and the listed symbols.
         */
        private val BB_USER_LOGIN_REGEXP = "@\"([_$+=|.\\-@^ \\d\\w]+)\"".toRegex()

        fun processUserMention(text: String?): String? =
            text?.replace(BB_USER_LOGIN_REGEXP) { result: MatchResult ->
                result.groupValues.getOrNull(1)?.split(" ")?.joinToString("%20")?.let { "@$it" }
                    ?: result.groupValues.first()
            }

        /**
         * Example: "![img](attachment:12/34)" with owner "proj", slug "repo" and projectRepo true
         * becomes "[img](<server url>/rest/api/1.0/projects/PROJ/repos/repo/attachments/34)". The
         * leading "!" is dropped, and a non-project repo gets "~" before the owner, which is
         * upper-cased using the default locale.
         */
        fun processAttachments(text: String?, processor: XdBitbucketStandaloneChangesProcessor): String? {
            return try {
                text?.replace(BB_MARKDOWN_ATTACHMENT_REGEXP) {
                    if (it.groupValues.size == 3) {
                        "${it.groupValues[1]}(${processor.server.url}/rest/api/1.0/projects/" +
                            "${if (processor.projectRepo) "" else "~"}${processor.repoOwner.toUpperCase(Locale.getDefault())}/repos/${processor.repoSlug}/attachments/${it.groupValues[2]})"
                    } else {
                        text
                    }
                }
            } catch (e: Throwable) {
                // On any Throwable the whole description is returned without changes.
                logger.warn(e) {
                    "Failed to convert link on attachments to YouTrack based links. The original ones will be used."
                }
                text
            }
        }
    }

    /**
     * The branch is taken from the target ref (toRef), not the source ref.
     */
    override fun getBranch(payload: BitbucketStandalonePullRequestPayload) =
        payload.pullRequest.toRef.displayId.asGitBranch()

    /**
     * Example: a project key "~JDOE" with slug "repo" gives "JDOE/repo".
     */
    override fun getRepositoryPath(payload: BitbucketStandalonePullRequestPayload) =
        payload.pullRequest.toRef.repository
            .run { "${project.key.removePrefix("~")}/$slug" }

    /**
     * Attachment links are rewritten before mentions are processed, and the Bitbucket state is
     * mapped one-to-one onto XdPullRequestState.
     */
    override fun createDto(
        payload: BitbucketStandalonePullRequestPayload,
        authorUserResolution: UserResolution,
        changedByUserResolution: UserResolution
    ): CommonPullRequestDTO =
        BitbucketStandalonePullRequestDTO(
            authorUserResolution,
            changedByUserResolution,
            payload,
            payload.pullRequest.description
                .let { processAttachments(it, processor) }
                .let { processUserMention(it) },
            processor,
            when (payload.pullRequest.state) {
                BitbucketServerPullRequestState.OPEN -> XdPullRequestState.OPEN
                BitbucketServerPullRequestState.MERGED -> XdPullRequestState.MERGED
                BitbucketServerPullRequestState.DECLINED -> XdPullRequestState.DECLINED
            }
        )

    override fun getTitle(payload: BitbucketStandalonePullRequestPayload) = payload.pullRequest.title

    /**
     * The author comes from the pull request itself, while changedByMeta uses the payload actor.
     */
    override fun authorMeta(payload: BitbucketStandalonePullRequestPayload) =
        userResolutionMetadata(payload.pullRequest.author.user)

    override fun changedByMeta(payload: BitbucketStandalonePullRequestPayload) =
        userResolutionMetadata(payload.actor)
}
