package jetbrains.youtrack.integration.vcs.impl.gg.gitea.api

import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsCommit

/**
 * A commit from a Gitea push or from the commits API. The API gives no id or timestamp inside the
 * commit; GiteaRest fills them from the response around it.
 */
open class GiteaCommit : GogsCommit()
