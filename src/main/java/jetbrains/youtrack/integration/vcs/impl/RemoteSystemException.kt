package jetbrains.youtrack.integration.vcs.impl

/**
 * A failure reported by a remote hosting system; code is the HTTP status to answer with.
 */
abstract class RemoteSystemException : RuntimeException {
    constructor(cause: Throwable) : super(cause)

    constructor(message: String, cause: Throwable) : super(message, cause)

    abstract val code: Int
}
