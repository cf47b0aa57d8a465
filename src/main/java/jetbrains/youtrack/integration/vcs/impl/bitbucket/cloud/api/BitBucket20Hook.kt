/*
 * Webhook registration: callback url, subscribed events, and an active flag defaulting to true.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

open class BitBucket20Hook {
    var uuid: String? = null
    var description: String? = null
    var url: String? = null
    var active: Boolean = true
    lateinit var events: List<String>
}
