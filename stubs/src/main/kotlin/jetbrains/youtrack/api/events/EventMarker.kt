// Stands in for the tracker platform's event markers: flags a block of work runs under.
package jetbrains.youtrack.api.events

import org.springframework.stereotype.Component

/**
 * A flag set on the current thread while a block given to runWith runs.
 */
interface EventMarker

class NamedEventMarker(val name: String) : EventMarker {
    override fun toString() = name
}

/**
 * Issue event listeners do not react to changes made under this marker.
 */
val eventIssueListenerDisabled: EventMarker = NamedEventMarker("eventIssueListenerDisabled")

@Component("systemApplyEventMarker")
class SystemApplyEventMarker : EventMarker {
    override fun toString() = "systemApply"
}
