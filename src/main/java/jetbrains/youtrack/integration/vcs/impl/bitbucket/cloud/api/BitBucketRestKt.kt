package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

import java.time.OffsetDateTime

import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor

/**
 * The API base of the processor's server: the public site is served by its API host, any other
 * URL is used as it is.
 */
fun bitBucketUrl(processor: XdBitBucketChangesProcessor): String = BitBucketRest.switchHostToApi(processor.server.url)

/**
 * Parses an ISO-8601 date with an offset, e.g. "2019-03-12T10:41:12+00:00" or
 * "2019-03-12T10:41:12.345678+00:00", into epoch milliseconds.
 */
fun String.toBitbucketDateTime(): Long = OffsetDateTime.parse(this).toInstant().toEpochMilli()
