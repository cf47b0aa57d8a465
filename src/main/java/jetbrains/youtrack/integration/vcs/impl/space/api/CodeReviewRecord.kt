/*
 * Base type for code review records, which Jackson deserializes to a subclass chosen by the
 * className property.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Jackson reads the className property and maps "CommitSetReviewRecord" or "MergeRequestRecord" to
 * the matching subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "className")
@JsonSubTypes(
  JsonSubTypes.Type(value = CommitSetReviewRecord::class, name = "CommitSetReviewRecord"),
  JsonSubTypes.Type(value = MergeRequestRecord::class, name = "MergeRequestRecord")
)
sealed class CodeReviewRecord {
  /**
   * Each subclass returns the same constant it is registered under above.
   */
  abstract val className: String
  lateinit var id: String
}
