package jetbrains.youtrack.integration.vcs.impl

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.PropertyAccessor
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.introspect.AnnotationIntrospectorPair
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector
import com.fasterxml.jackson.databind.type.TypeFactory
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class VcsIntegrationObjectMapperConfiguration {

    /**
     * The bean name is what ServiceLocator lookups use, so renaming it breaks objectMapper in
     * the Bitbucket standalone API.
     */
    @Bean("vcsIntegrationsObjectMapper")
    @Suppress("UNCHECKED_CAST")
    fun getObjectMapper(): ObjectMapper {
        // Fields of any visibility are bound and unknown JSON properties are ignored. JAXB
        // annotations win over Jackson ones because the JAXB introspector is primary in the pair.
        // The Kotlin module comes after the pair is set, which would otherwise drop its introspectors.
        return ObjectMapper()
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setAnnotationIntrospector(
                        AnnotationIntrospectorPair(
                                JaxbAnnotationIntrospector(TypeFactory.defaultInstance()),
                                JacksonAnnotationIntrospector()
                        )
                )
                .registerKotlinModule()
    }
}
