package jetbrains.youtrack.integration.vcs.impl.github.api

/**
 * The body that sets the events an existing hook is called for; its other settings stay as they are.
 */
class GitHubUpdateHook(val events: List<String>)
