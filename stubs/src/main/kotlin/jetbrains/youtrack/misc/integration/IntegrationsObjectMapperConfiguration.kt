// Stands in for the tracker platform's `integrationsObjectMapper` bean, which hook payloads are read with.
package jetbrains.youtrack.misc.integration

import com.fasterxml.jackson.databind.ObjectMapper
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class IntegrationsObjectMapperConfiguration {
    /**
     * The same mapper as the module's own `vcsIntegrationsObjectMapper`.
     */
    @Bean("integrationsObjectMapper")
    open fun integrationsObjectMapper(@Qualifier("vcsIntegrationsObjectMapper") mapper: ObjectMapper): ObjectMapper = mapper
}
