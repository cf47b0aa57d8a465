/*
 * Wraps GitHub client failures; code gives the HTTP status of a RequestException cause, or 400 for
 * any other cause.
 */
package jetbrains.youtrack.integration.vcs.impl.github.api

import jetbrains.youtrack.integration.vcs.impl.RemoteSystemException

import org.eclipse.egit.github.core.client.RequestException

class GitHubException : RemoteSystemException {
    constructor(exception: Exception) : super(exception)

    constructor(message: String, cause: Throwable) : super(message, cause)

    override val code: Int get() = (cause as? RequestException)?.status ?: 400
}
