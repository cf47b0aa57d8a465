package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

open class BitBucket20User {
    /**
     * Null when the account has no nickname; callers then fall back to an id or "Unknown user".
     */
    var nickname: String? = null
}
