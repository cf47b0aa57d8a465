// Stands in for the tracker platform's configuration: how this instance is run.
package jetbrains.charisma.main.config

object ConfigurationUtil {
    /**
     * The stand-in runs on its user's own machine, never as a hosted service.
     */
    fun isYoutrackHosted(): Boolean = false
}
