// Stands in for the tracker platform's configuration: parameters from system properties, and what the application is.
package jetbrains.youtrack.core.configuration

object ParameterLoader {
    fun load(name: String): String? = System.getProperty(name)
}

class CentralManager {
    val applicationName: String get() = ParameterLoader.load("application.name") ?: "IssueTracker"
    val applicationVersion: String get() = ParameterLoader.load("application.version") ?: "1.0"
    val applicationBuild: String get() = ParameterLoader.load("application.build") ?: "1"
}

val centralManager = CentralManager()
