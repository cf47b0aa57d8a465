/*
 * Holds an unbound reference to GitHubServer's url property, so reading it needs a server
 * instance.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.integration.vcs.impl.github.gap.GitHubServer

internal val GitHubServerUrl = GitHubServer::url
