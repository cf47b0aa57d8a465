package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

/**
 * Any event key not listed on the base class, or a body without one (e.g. "diagnostics:ping").
 */
class BitbucketStandaloneUnknownEventPayload : BitbucketStandaloneEventPayload()
