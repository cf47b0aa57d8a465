package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

/**
 * One ref change of a push together with the repository it was pushed to.
 */
class Bitbucket20ChangesWithRepo(val changes: BitBucket20Changes, val repo: BitBucket20Repository)
