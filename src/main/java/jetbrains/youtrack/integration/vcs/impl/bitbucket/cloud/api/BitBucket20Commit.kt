/*
 * Commit deserialized from Bitbucket. The changes consumer assigns branch after loading, and
 * repository is optional.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

class BitBucket20Commit {
    lateinit var hash: String
    lateinit var author: BitBucket20Author
    lateinit var date: String
    lateinit var message: String
    lateinit var type: String
    var branch: String? = null
    var repository: BitBucket20Repository? = null
}
