// Stands in for the tracker platform's localization API: containers of messages declared by key.
package jetbrains.youtrack.api.l10n

import jetbrains.youtrack.core.l10n.Localizer
import kotlin.properties.ReadOnlyProperty

/**
 * An object whose properties are messages: `val x by localize1("key")`, then `x(arg)`.
 */
interface LocalizationMessagesContainer

val localizer: Localizer = jetbrains.youtrack.core.l10n.localizer

fun localize0(key: String): ReadOnlyProperty<LocalizationMessagesContainer, () -> String> =
    ReadOnlyProperty { _, _ -> { localizer.localizedMsg(key) } }

fun localize1(key: String): ReadOnlyProperty<LocalizationMessagesContainer, (Any?) -> String> =
    ReadOnlyProperty { _, _ -> { a -> localizer.localizedMsg(key, a) } }

fun localize2(key: String): ReadOnlyProperty<LocalizationMessagesContainer, (Any?, Any?) -> String> =
    ReadOnlyProperty { _, _ -> { a, b -> localizer.localizedMsg(key, a, b) } }

/**
 * A message in the server's locale rather than the user's; the stand-in has one locale.
 */
fun localizeInServer1(key: String): ReadOnlyProperty<LocalizationMessagesContainer, (Any?) -> String> = localize1(key)
