package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

/**
 * Used for "repo:refs_changed" events, selected through eventKey on the base class.
 */
class BitbucketStandalonePushPayload : BitbucketStandaloneEventPayload() {
  lateinit var repository: BitbucketStandaloneRepository
  /**
   * One entry per pushed ref. Empty when the JSON has none.
   */
  var changes: List<BitbucketServerChangeData> = emptyList()
}
