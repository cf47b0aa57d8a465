/*
 * Branch reference holding the name and type values from Bitbucket.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

open class BitBucket20Branch {
    lateinit var name: String
    lateinit var type: String
}
