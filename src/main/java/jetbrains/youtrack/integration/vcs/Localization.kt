/*
 * Collects, in one object, the user-facing message keys of this VCS integration, which other files
 * call to get text.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.youtrack.api.l10n.LocalizationMessagesContainer
import jetbrains.youtrack.api.l10n.localize0
import jetbrains.youtrack.api.l10n.localize1
import jetbrains.youtrack.api.l10n.localize2
import jetbrains.youtrack.api.l10n.localizeInServer1

object Localization : LocalizationMessagesContainer {
    /**
     * Unlike the other members, this is only a compile-time key string with no localizing
     * delegate, so it yields the key itself rather than a resolved message.
     */
    const val incorrectURL = "jetbrains.youtrack.integration.incorrect_url"
    val invalidRepositoryFormat by localize1("jetbrains.youtrack.integration.github.invalid_repository_format")
    /**
     * Resolved through localizeInServer1 rather than localize1, under a key that lacks the shared
     * prefix of the others.
     */
    val bitbucketHookDescription by localizeInServer1("BitBucket.hook.description")
    val youAreNotAllowedToAddNewConnectionsToVcsServers by localize0("jetbrains.youtrack.integration.hostedVcs.you_are_not_allowed_to_add_new_connections")
    val wrongServerType by localize2("jetbrains.youtrack.integration.hostedVcs.wrong_server_type_selected")
    /**
     * Called with no arguments by Response.check in Retrofit.kt when a redirect or a non-JSON 404
     * shows that the request is aimed at a wrong repository URL.
     */
    val entityNotFoundCheckRepositoryURL by localize0("jetbrains.youtrack.integration.bitbucket_server.entityNotFoundCheckRepositoryURL")
    val appPasswordHasNotPermissionToSupportPullRequests by localize0("bitbucket.app_password.no_permission_for_pull_requests")
    val gitCloneNotSupportedForSpaceOnPremises by localize0("space.on-premises.git-clone-urls-are-not-supported")
}
