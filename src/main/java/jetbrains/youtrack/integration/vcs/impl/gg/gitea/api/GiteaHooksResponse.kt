/*
 * A named list type holding GiteaHook entries.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gitea.api

import java.util.ArrayList

open class GiteaHooksResponse : ArrayList<GiteaHook>()
