/*
 * Holds one commit whose getters fall back to alternate fields when the primary value is blank,
 * zero or empty; equality and hashing use only id.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

class SpaceCommit {
    lateinit var id: String

    var fullMessage: String = ""
        get() = field.ifBlank {
            message!!
        }
    private var message: String? = null

    lateinit var author: SpaceUser

    var authorTime: Long = 0
        get() = if (field!=0L) field else authorDate
    private var authorDate: Long = 0

    lateinit var committer: SpaceUser

    var commitTime: Long = 0
        get() = if (field!=0L) field else commitDate
    private var commitDate: Long = 0

    var refs: List<String> = emptyList()
        get() = field.ifEmpty {
            heads
        }

    var heads: List<String> = emptyList()

    var parents: List<String> = ArrayList()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SpaceCommit
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

}
