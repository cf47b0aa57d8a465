/*
 * Holds an unbound reference to BitBucketServer's url property, so invoking it needs a server
 * instance.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.gap.BitBucketServer

internal val BitBucketCloudServerUrl = BitBucketServer::url
