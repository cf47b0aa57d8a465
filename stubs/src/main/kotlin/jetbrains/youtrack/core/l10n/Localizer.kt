// Stands in for the tracker platform's localization: messages by key.
package jetbrains.youtrack.core.l10n

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * Looks the key up in the "messages" resource bundle when one is on the class path; without a
 * text for the key, the message is the key followed by its arguments.
 */
class Localizer {
    private val bundle: ResourceBundle? = try {
        ResourceBundle.getBundle("messages")
    } catch (e: MissingResourceException) {
        null
    }

    fun localizedMsg(key: String, vararg args: Any?): String {
        val pattern = bundle?.takeIf { it.containsKey(key) }?.getString(key)
            ?: return if (args.isEmpty()) key else "$key: ${args.joinToString(", ")}"
        return MessageFormat.format(pattern, *args)
    }
}

val localizer = Localizer()
