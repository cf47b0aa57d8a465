// Stands in for the tracker platform's REST framework: errors without a body answered as JSON with their message.
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider
import jetbrains.gap.resource.error.ApiError
import org.springframework.stereotype.Service

@Service
@Provider
class WebApplicationExceptionMapper : ExceptionMapper<WebApplicationException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: WebApplicationException): Response =
        if (exception.response.hasEntity()) exception.response
        else jsonResponse(exception.response.status).entity(ApiError(exception.message ?: exception.response.statusInfo.reasonPhrase)).build()
}
