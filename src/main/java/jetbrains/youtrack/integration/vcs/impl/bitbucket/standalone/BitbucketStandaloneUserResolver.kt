/*
 * Gives implementers a default way to turn a Bitbucket Server user into UserResolutionMetadata.
 * The name is the primary identifier, and the email and the name are both offered as candidates.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone

import jetbrains.youtrack.integration.vcs.impl.UserResolutionMetadata
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api.BitbucketStandaloneUser
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

interface BitbucketStandaloneUserResolver {
    val processor: XdVcsHostingChangesProcessor

    /**
     * setOf collapses the two candidates into one when the email equals the name, and
     * filterNotNull drops a missing email, so the list holds one or two entries with the email
     * first.
     */
    fun userResolutionMetadata(user: BitbucketStandaloneUser): UserResolutionMetadata =
        UserResolutionMetadata(
            user.name,
            setOf(user.emailAddress, user.name).filterNotNull()
        )
}
