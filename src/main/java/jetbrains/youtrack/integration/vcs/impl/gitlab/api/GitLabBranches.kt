package jetbrains.youtrack.integration.vcs.impl.gitlab.api

/**
 * A concrete, non-generic list type lets a mapper bind a JSON array of branches directly. Each
 * override only delegates to ArrayList.
 */
class GitLabBranches : ArrayList<GitLabBranch>() {

    override fun contains(element: GitLabBranch): Boolean = super.contains(element)

    override fun indexOf(element: GitLabBranch): Int = super.indexOf(element)

    override fun lastIndexOf(element: GitLabBranch): Int = super.lastIndexOf(element)

    override fun remove(element: GitLabBranch): Boolean = super.remove(element)

    override fun removeAt(index: Int): GitLabBranch = super.removeAt(index)

    override val size: Int
        get() = super.size
}
