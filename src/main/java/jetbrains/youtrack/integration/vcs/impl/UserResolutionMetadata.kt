/*
 * Merging keeps the left display name and joins both name lists without duplicates, keeping
 * first-occurrence order.
 */
package jetbrains.youtrack.integration.vcs.impl

open class UserResolutionMetadata(val displayName: String, val vcsNames: List<String>) {
    operator fun plus(meta: UserResolutionMetadata) =
        UserResolutionMetadata(displayName, (vcsNames.toList() + meta.vcsNames.toList()).distinct())
}
