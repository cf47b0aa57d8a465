// Stands in for the tracker platform's REST framework: a 400 answer with a localized message.
package jetbrains.youtrack.gaprest.exception

import javax.ws.rs.BadRequestException
import jetbrains.youtrack.core.l10n.localizer

class LocalizedBadRequestException(key: String, vararg args: Any?) : BadRequestException(localizer.localizedMsg(key, *args))
