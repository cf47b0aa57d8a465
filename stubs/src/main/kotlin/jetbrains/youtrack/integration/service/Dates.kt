// Stands in for the tracker's platform: date parsing for VCS payloads.
package jetbrains.youtrack.integration.service

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The date in milliseconds, read with the first format that parses it; null when none does.
 */
fun String.toDatetime(formats: Array<SimpleDateFormat>): Long? =
    formats.firstNotNullOfOrNull { format ->
        try {
            format.parse(this).time
        } catch (e: ParseException) {
            null
        }
    }

fun String.toDatetime(pattern: String): Long? = toDatetime(arrayOf(SimpleDateFormat(pattern, Locale.US)))
