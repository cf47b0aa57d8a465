/*
 * Holds a ref's type and name, each empty when the JSON omits it.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab.api

internal class GitLabRef {
    var type = ""
    var name = ""
}
