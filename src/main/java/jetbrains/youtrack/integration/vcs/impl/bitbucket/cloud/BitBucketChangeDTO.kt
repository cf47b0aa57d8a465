package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.BitBucket20Commit
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.toBitbucketDateTime

open class BitBucketChangeDTO : CommonChangeDTO {

    constructor() : super()

    constructor(issue: XdIssue?, userResolution: UserResolution, commit: BitBucket20Commit, processor: XdVcsChangeProcessor) : super(issue, processor, userResolution) {
        // The hash serves as both id and version.
        id = commit.hash
        version = commit.hash
        date = commit.date.toBitbucketDateTime()
        // The API does not report the number of changed files here.
        files = -1
        // An empty message becomes "", and each "${revision}" placeholder is replaced by the hash.
        comment = commit.message.takeIf { it.isNotEmpty() }?.replace("\${revision}", commit.hash) ?: ""
    }
}
