/*
 * Holds an unbound reference to BitbucketStandaloneServer's url property, so calling it requires
 * an instance.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.gap.BitbucketStandaloneServer

internal val BitbucketStandaloneServerUrl = BitbucketStandaloneServer::url
