/*
 * Holds an unbound reference to GitLabServer's id property, evaluated against whatever instance is
 * given.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.integration.vcs.impl.gitlab.gap.GitLabServer

internal val GitLabServerId = GitLabServer::id
