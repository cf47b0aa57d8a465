// Stands in for the tracker platform's object mapper of integrations, in its function form `getObjectMapper()`.
@file:JvmName("GetObjectMapper")

package jetbrains.youtrack.misc.integration

import com.fasterxml.jackson.databind.ObjectMapper

fun getObjectMapper(): ObjectMapper = objectMapper
