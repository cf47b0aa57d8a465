package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

import com.fasterxml.jackson.annotation.JsonProperty

class BitBucketStandalonePage<T> {
  var size: Int = 0
  /**
   * Maps the JSON key "isLastPage".
   */
  @JsonProperty("isLastPage")
  var lastPage: Boolean = false
  /**
   * The start of the next page; absent on the last page.
   */
  var nextPageStart: Int? = null
  var values: List<T> = emptyList()
}
