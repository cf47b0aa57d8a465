package jetbrains.youtrack.integration.vcs.impl.space.api

/**
 * Git author or committer of a commit; either field may be absent.
 */
class SpaceUser {
    var name: String? = null
    var email: String? = null
}
