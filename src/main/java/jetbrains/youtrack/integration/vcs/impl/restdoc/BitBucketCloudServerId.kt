/*
 * Holds an unbound reference to BitBucketServer's id property, so reading it needs an instance.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.gap.BitBucketServer

internal val BitBucketCloudServerId = BitBucketServer::id
