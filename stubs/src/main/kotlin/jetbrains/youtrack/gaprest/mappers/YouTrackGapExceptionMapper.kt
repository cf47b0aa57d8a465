// Stands in for the tracker platform's REST framework: the base of exception mappers answering with JSON.
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

interface YouTrackGapExceptionMapper {
    fun jsonResponse(status: Int): Response.ResponseBuilder = Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
}
