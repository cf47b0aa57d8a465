/*
 * Merge request branch with ref, head and display name, all lateinit.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

open class MergeRequestBranchInfo {
  lateinit var ref: String
  lateinit var head: String
  lateinit var displayName: String
}
