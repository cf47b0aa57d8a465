/*
 * Holds an unbound reference to GitLabServer's url property, evaluated against whatever instance
 * is given.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.integration.vcs.impl.gitlab.gap.GitLabServer

internal val GitLabServerUrl = GitLabServer::url
