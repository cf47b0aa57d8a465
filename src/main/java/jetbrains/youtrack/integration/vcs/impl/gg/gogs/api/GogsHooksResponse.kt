/*
 * A concrete hook list type, passed by GogsRest as hooksResponse for decoding.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

open class GogsHooksResponse : ArrayList<GogsHook>()
