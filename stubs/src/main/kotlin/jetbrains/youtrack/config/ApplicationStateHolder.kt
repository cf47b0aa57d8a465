// Stands in for the tracker platform's holder of the application state (set by the start).
package jetbrains.youtrack.config

import jetbrains.youtrack.api.application.ApplicationState

class ApplicationStateHolder {
    @Volatile
    private var state = ApplicationState.STARTING

    fun get(): ApplicationState = state

    fun set(state: ApplicationState) {
        this.state = state
    }

    fun isShuttingDown(): Boolean = state == ApplicationState.SHUTTING_DOWN
}

val applicationStateHolder = ApplicationStateHolder()
