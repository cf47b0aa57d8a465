/*
 * Commit author: the raw author string and an optional linked Bitbucket user.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

open class BitBucket20Author {
    lateinit var raw: String
    var user: BitBucket20User? = null
}
