// Stands in for the tracker platform's application API: its state, the rule engine and work run under markers.
package jetbrains.youtrack.api.application

import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.api.events.NamedEventMarker
import org.springframework.stereotype.Component

enum class ApplicationState {
    STARTING,
    RUNNING,
    SHUTTING_DOWN
}

/**
 * The engine that runs workflow rules on changes; the stand-in has no rules.
 */
interface RuleEngine

@Component
class NoRulesEngine : RuleEngine

/**
 * Rules are not run on changes made under this marker.
 */
val ruleEngineDisabled: EventMarker = NamedEventMarker("ruleEngineDisabled")

private val activeMarkers = ThreadLocal.withInitial<MutableList<EventMarker>> { ArrayList() }

/**
 * Runs [block] with the markers set on the current thread.
 */
fun <T> runWith(vararg markers: EventMarker, block: () -> T): T {
    val active = activeMarkers.get()
    active.addAll(markers)
    try {
        return block()
    } finally {
        markers.forEach { active.remove(it) }
    }
}
