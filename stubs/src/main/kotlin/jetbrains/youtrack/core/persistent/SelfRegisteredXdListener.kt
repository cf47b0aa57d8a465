// Stands in for the tracker platform's entity listener that registers itself when it is created.
package jetbrains.youtrack.core.persistent

import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import kotlinx.dnq.XdEntity

abstract class SelfRegisteredXdListener<T : XdEntity> : GlobalXdListener<T>() {
    init {
        register()
    }
}
