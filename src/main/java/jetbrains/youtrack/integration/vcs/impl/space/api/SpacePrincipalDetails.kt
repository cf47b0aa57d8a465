/*
 * Jackson picks the concrete details subtype from the className property, mapping two names to the
 * two user detail classes.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * When className is absent, Jackson builds EmptyPrincipalDetails instead of failing.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "className",
    defaultImpl = EmptyPrincipalDetails::class
)
@JsonSubTypes(
    JsonSubTypes.Type(value = SpaceUserPrincipalDetails::class, name = "CUserPrincipalDetails"),
    JsonSubTypes.Type(value = SpaceUserWithEmailPrincipalDetails::class, name = "CUserWithEmailPrincipalDetails")
)
abstract class SpacePrincipalDetails
