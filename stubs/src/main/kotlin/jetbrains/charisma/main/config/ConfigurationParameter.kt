// Stands in for the tracker platform's configuration parameters, read from system properties.
package jetbrains.charisma.main.config

enum class ConfigurationParameter(vararg val key: String) {
    DOMAIN("domain");

    companion object {
        @JvmStatic
        fun getParameter(key: String, default: String): String = System.getProperty(key) ?: default
    }
}
