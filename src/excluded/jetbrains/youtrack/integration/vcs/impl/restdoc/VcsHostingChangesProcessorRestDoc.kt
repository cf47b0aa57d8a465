/*
 * Supplies REST API documentation text for a project's VCS integration entity and for its GitHub
 * and Gogs forms. All descriptions are declared through a `describedBy` lambda handed to the
 * `GapDocContainer` constructor, so the text is fixed when the class is built.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.gap.GogsChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.github.gap.GitHubChangesProcessor

/**
 * A `describedBy` on a class reference takes a text lambda and then a block of member
 * descriptions; on a property reference it takes only the text lambda.
 */
class VcsHostingChangesProcessorRestDoc : GapDocContainer({VcsHostingChangesProcessor::class describedBy {"The basic entity that represents a VCS integration configured for a project."} {
    VcsHostingChangesProcessor::id describedBy {"The database ID of the VCS integration."}
    VcsHostingChangesProcessor::server describedBy {"The VCS server."}
    VcsHostingChangesProcessor::path describedBy {"The relative path to the repository from the VCS base URL."}
    VcsHostingChangesProcessor::branchSpecification describedBy {"The list of branches that the integration monitors for changes. Supports regular expressions."}
    VcsHostingChangesProcessor::committers describedBy {"The group of users who can update issues with commands in their commits."}
}
    /**
     * The GitHub and Gogs entries sit beside the base entry, not inside its block, and describe
     * only `id` and `server`, with wording that names their own hosting.
     */
    GitHubChangesProcessor::class describedBy {"Represents a GitHub integration configured for a project."} {
        GitHubChangesProcessor::id describedBy {"The database ID of the integration."}
        GitHubChangesProcessor::server describedBy {"The GitHub server."}
    }
    GogsChangesProcessor::class describedBy {"Represents a Gogs integration configured for a project."} {
        GogsChangesProcessor::id describedBy {"The database ID of the integration."}
        GogsChangesProcessor::server describedBy {"The Gogs server."}
    }
})
