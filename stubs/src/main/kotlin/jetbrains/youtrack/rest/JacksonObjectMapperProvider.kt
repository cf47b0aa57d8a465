// Stands in for the tracker platform's JSON mapper of its Jersey clients.
package jetbrains.youtrack.rest

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import javax.ws.rs.ext.ContextResolver
import javax.ws.rs.ext.Provider

/**
 * Reads JSON ignoring unknown properties; writes objects by their property names, leaving out nulls.
 */
@Provider
class JacksonObjectMapperProvider : ContextResolver<ObjectMapper> {
    private val mapper: ObjectMapper = ObjectMapper()
        .registerKotlinModule()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)

    override fun getContext(type: Class<*>?): ObjectMapper = mapper
}
