package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

open class BitBucket20Page<T> {
    var values: List<T> = emptyList()
    /**
     * The absolute URL of the next page; null on the last page.
     */
    var next: String? = null
}
