// Stands in for the tracker platform's REST framework (gap): the JSON body of an error response.
package jetbrains.gap.resource.error

import com.fasterxml.jackson.annotation.JsonProperty

class ApiError(
    @get:JsonProperty("error") val error: String,
    @get:JsonProperty("error_description") val errorDescription: String? = null
)
