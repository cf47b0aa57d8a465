/*
 * Wraps JAX-RS client failures as a remote-system exception whose code and messages come from the
 * wrapped cause.
 */
package jetbrains.youtrack.integration.vcs.impl

import java.net.HttpURLConnection
import javax.ws.rs.ProcessingException
import javax.ws.rs.WebApplicationException

class JerseyClientExceptionWrapper : RemoteSystemException {
    constructor(wae: WebApplicationException) : super(wae)
    constructor(exception: ProcessingException) : super(exception)

    /**
     * Uses the response status of a WebApplicationException. It falls back to 400 when there is no
     * response, when the status is 0, or when the cause is a ProcessingException.
     */
    override val code: Int get() = when (val cause = cause) {
        is WebApplicationException -> with(cause.response) { if (this!=null && status!=0) status else HttpURLConnection.HTTP_BAD_REQUEST}
        else -> HttpURLConnection.HTTP_BAD_REQUEST
    }

    override val message: String? get() = if (cause != null) cause!!.message else super.message

    override fun getLocalizedMessage(): String {
        return if (cause != null) cause!!.localizedMessage else super.getLocalizedMessage()
    }
}
