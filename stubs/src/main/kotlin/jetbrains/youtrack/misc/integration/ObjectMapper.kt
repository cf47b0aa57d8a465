// Stands in for the tracker platform's object mapper of integrations: the module's `vcsIntegrationsObjectMapper` bean.
package jetbrains.youtrack.misc.integration

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.spring.runtime.ServiceLocator

val objectMapper: ObjectMapper
    get() = ServiceLocator.getBean("vcsIntegrationsObjectMapper") as ObjectMapper
