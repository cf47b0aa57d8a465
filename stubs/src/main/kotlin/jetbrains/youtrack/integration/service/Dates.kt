// Stands in for the tracker's platform: date parsing for VCS payloads.
package jetbrains.youtrack.integration.service

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The date in milliseconds, read with the first format that parses it; null when none does.
 */
fun toDatetime(date: String, vararg formats: SimpleDateFormat): Long? =
    formats.firstNotNullOfOrNull { format ->
        try {
            format.parse(date).time
        } catch (e: ParseException) {
            null
        }
    }

fun toDatetime(date: String, pattern: String): Long? = toDatetime(date, SimpleDateFormat(pattern, Locale.US))

@JvmName("toDatetimeWithPattern")
fun String.toDatetime(pattern: String): Long? = toDatetime(this, pattern)

@JvmName("toDatetimeWithFormats")
fun String.toDatetime(formats: Array<SimpleDateFormat>): Long? = toDatetime(this, *formats)
