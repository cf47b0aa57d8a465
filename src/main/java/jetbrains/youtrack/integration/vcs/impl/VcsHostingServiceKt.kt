package jetbrains.youtrack.integration.vcs.impl

import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

val XdVcsHostingChangesProcessor.oneLineBranchSpec: String
  get() {
    val branch = branch
    // Null or blank gives "".
    if (branch.isNullOrBlank())
      return ""
    // Newline-separated specs become one line, e.g. "main\ndev" gives "main|dev".
    return branch!!.replace("\n", "|")
  }
