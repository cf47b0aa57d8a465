/*
 * Mutable merge request record. The id, number, class name, title, state and project are lateinit
 * and throw if read unset, while description, branch pairs, participants, creator and creation
 * time have defaults.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

open class SpaceMergeRequest {
    lateinit var id: String
    lateinit var number: String
    lateinit var className: String
    lateinit var title: String

    // A null description is read back as an empty string
    var description: String? = ""
        get() = field ?: ""

    lateinit var state: String
    var branchPairs: List<SpaceMergeRequestBranchPairs> = listOf()
    val participants: List<SpaceCodeReviewParticipant> = listOf()
    var createdBy: SpaceUserContact? = null
    var createdAt: Long = 0
    lateinit var project: ProjectKey
}
