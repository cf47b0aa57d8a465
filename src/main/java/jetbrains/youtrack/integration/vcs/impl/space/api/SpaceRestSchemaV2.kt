/*
 * Module-internal subject and event type codes for code review and repository push subscriptions.
 * Each event type code is its subject code followed by a dot and an event name.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

internal const val SUBJECT_CODE_CODE_REVIEW = "CodeReview"
internal const val EVENT_TYPE_CODE_REVIEW_OPEN = "CodeReview.Created"
internal const val EVENT_TYPE_CODE_REVIEW_CLOSED = "CodeReview.Closed"
internal const val EVENT_TYPE_CODE_REVIEW_TITLE_UPDATED = "CodeReview.TitleUpdated"
internal const val EVENT_TYPE_CODE_REVIEW_DESCRIPTION_UPDATED = "CodeReview.DescriptionUpdated"

/**
 * The push subject code itself contains a dot, unlike the code review one.
 */
internal const val SUBJECT_CODE_REPOSITORY_PUSH = "Repository.Push"
internal const val EVENT_TYPE_REPOSITORY_PUSH = "Repository.Push.BranchUpdated"
internal const val EVENT_TYPE_REPOSITORY_PUSH_NEW_BRANCH = "Repository.Push.BranchCreated"
