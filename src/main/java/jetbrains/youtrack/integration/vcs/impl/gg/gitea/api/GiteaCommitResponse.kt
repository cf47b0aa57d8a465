/*
 * Gogs commit response typed to GiteaCommit, plus a created string that throws if read before set.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gitea.api

import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsCommitResponse

open class GiteaCommitResponse : GogsCommitResponse<GiteaCommit>(){
    lateinit var created: String
}
