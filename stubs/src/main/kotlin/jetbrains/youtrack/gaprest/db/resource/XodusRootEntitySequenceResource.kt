// Stands in for the tracker platform's REST framework: a JAX-RS resource serving the stored entities of one type.
package jetbrains.youtrack.gaprest.db.resource

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import javax.ws.rs.BadRequestException
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import jetbrains.charisma.main.GapStoreProvider
import jetbrains.gap.resource.error.ApiError
import jetbrains.gap.resource.metadata.FieldDelegate
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.XodusDatabase.covers
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.KVisibility
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.javaType

/**
 * GET / lists, GET /{id} reads, POST / creates (the class named by `$type`), POST /{id} updates
 * and DELETE /{id} deletes the entities of [entityType], each in one transaction, after
 * [assertAccess] (reads) or [assertUpdateAccess] (changes). Entities are wrapped through the
 * TypeMapping bean of [entityType].
 */
abstract class XodusRootEntitySequenceResource<T : XdEntity>(
    private val storeProvider: GapStoreProvider,
    private val entityType: XdEntityType<T>
) {
    open fun assertAccess() {}

    open fun assertUpdateAccess() = assertAccess()

    private val mapping get() = storeProvider.typeMappingOf(entityType)

    @GET
    fun list(): Response = transactional {
        assertAccess()
        json(entityType.all().asSequence().map { render(mapping.wrap(it.entity)) }.toList())
    }

    @GET
    @Path("{id}")
    fun get(@PathParam("id") id: String): Response = transactional {
        assertAccess()
        json(render(find(id)))
    }

    @POST
    fun create(body: String): Response = transactional {
        assertUpdateAccess()
        val node = readObject(body)
        val typeName = node.get("\$type")?.asText()
        val type = mapping.allTypes.firstOrNull { it.simpleName == typeName }
            ?: throw BadRequestException("Unknown \$type $typeName")
        val xdClass = type.kotlin.memberProperties.first { it.name == "xdEntity" }.returnType.classifier as KClass<*>
        if (xdClass.isAbstract) throw BadRequestException("$typeName can not be created")
        val pojo = readPojo(type, node)
        val created = mapping.wrap((xdClass.companionObjectInstance as XdEntityType<*>).new().entity)
        badRequestOnIllegalArgument { created.updateFrom(pojo) }
        flush()
        json(render(created))
    }

    @POST
    @Path("{id}")
    fun update(@PathParam("id") id: String, body: String): Response = transactional {
        assertUpdateAccess()
        val wrapper = find(id)
        if (!wrapper.canUpdate()) throw ForbiddenException()
        val pojo = readPojo(wrapper.javaClass, readObject(body))
        pojo.id = id
        val canUpdateProperty = wrapper.javaClass.methods.firstOrNull { it.name == "canUpdateProperty" && it.parameterCount == 1 }
        if (canUpdateProperty != null) {
            wrapper::class.memberProperties.filter { it.name in pojo.providedProperties }.forEach {
                if (canUpdateProperty.invoke(wrapper, it) == false) throw ForbiddenException()
            }
        }
        badRequestOnIllegalArgument { wrapper.updateFrom(pojo) }
        flush()
        json(render(wrapper))
    }

    @DELETE
    @Path("{id}")
    fun delete(@PathParam("id") id: String): Response = transactional {
        assertUpdateAccess()
        val wrapper = find(id)
        val canDelete = wrapper.javaClass.methods.firstOrNull { it.name == "canDelete" && it.parameterCount == 0 }
        if (canDelete != null && canDelete.invoke(wrapper) == false) throw ForbiddenException()
        wrapper.xdEntity.delete()
        flush()
        Response.noContent().build()
    }

    private fun find(id: String): DatabaseEntity {
        val entity = XodusDatabase.findEntity(id)?.takeIf { entityType.covers(it) } ?: throw NotFoundException()
        return mapping.wrap(entity)
    }

    private fun <R> badRequestOnIllegalArgument(block: () -> R): R = try {
        block()
    } catch (e: IllegalArgumentException) {
        throw BadRequestException(Response.status(400).type(MediaType.APPLICATION_JSON_TYPE)
            .entity(mapper.writeValueAsString(ApiError(e.message ?: "Bad request"))).build())
    }

    private fun json(value: Any): Response = Response.ok(mapper.writeValueAsString(value), MediaType.APPLICATION_JSON_TYPE).build()

    private fun readObject(body: String): JsonNode = mapper.readTree(body)?.takeIf { it.isObject }
        ?: throw BadRequestException("A JSON object is expected")

    companion object {
        private val mapper = ObjectMapper().registerKotlinModule()
        private val hidden = setOf("id", "xdEntity", "boundEntity", "providedProperties")

        /**
         * `$type`, `id` and every public property not ignored for JSON; a value its delegate's
         * security filter hides is left out. Other wrappers are given as `{id, $type}`.
         */
        @Suppress("UNCHECKED_CAST")
        fun render(wrapper: DatabaseEntity): Map<String, Any?> {
            val result = linkedMapOf<String, Any?>("\$type" to wrapper.javaClass.simpleName, "id" to wrapper.id)
            for (property in wrapper::class.memberProperties as Collection<KProperty1<Any, *>>) {
                if (property.visibility != KVisibility.PUBLIC || property.name in hidden) continue
                if (property.javaGetter?.isAnnotationPresent(com.fasterxml.jackson.annotation.JsonIgnore::class.java) == true) continue
                val value = try {
                    property.get(wrapper)
                } catch (e: Exception) {
                    continue
                }
                val filter = (property.apply { isAccessible = true }.getDelegate(wrapper) as? FieldDelegate<*>)?.securityFilter
                if (filter != null && !filter.accept(wrapper, value)) continue
                result[property.name] = renderValue(value)
            }
            return result
        }

        private fun renderValue(value: Any?): Any? = when (value) {
            null, is String, is Number, is Boolean -> value
            is DatabaseEntity -> mapOf("id" to value.id, "\$type" to value.javaClass.simpleName)
            is XdEntity -> mapOf("id" to value.xdId)
            is Enum<*> -> value.name
            is Iterable<*> -> value.map { renderValue(it) }
            is Sequence<*> -> value.map { renderValue(it) }.toList()
            else -> value.toString()
        }

        /**
         * A pojo of [type] holding the values of [node]; links are given as `{"id": ...}`.
         */
        @Suppress("UNCHECKED_CAST")
        fun <W : DatabaseEntity> readPojo(type: Class<W>, node: JsonNode): W {
            val pojo = type.getDeclaredConstructor().newInstance()
            val properties = type.kotlin.memberProperties.associateBy { it.name } as Map<String, KProperty1<W, *>>
            node.fields().forEach { (name, valueNode) ->
                if (name == "id") {
                    pojo.id = valueNode.asText()
                    return@forEach
                }
                val property = properties[name]?.takeIf { it.visibility == KVisibility.PUBLIC } ?: return@forEach
                val value = convert(valueNode, property.returnType)
                if (property is KMutableProperty1<W, *> && property.setter.visibility == KVisibility.PUBLIC) {
                    (property as KMutableProperty1<W, Any?>).set(pojo, value)
                } else {
                    (property.apply { isAccessible = true }.getDelegate(pojo) as? FieldDelegate<*>)?.hold(value) ?: return@forEach
                }
                pojo.providedProperties.add(name)
            }
            return pojo
        }

        private fun convert(node: JsonNode, kType: KType): Any? {
            if (node.isNull) return null
            val type = when (val classifier = kType.classifier) {
                is KClass<*> -> classifier.java
                is KTypeParameter -> (classifier.upperBounds.first().classifier as? KClass<*>)?.java ?: Any::class.java
                else -> Any::class.java
            }
            return when {
                DatabaseEntity::class.java.isAssignableFrom(type) -> {
                    val id = node.get("id")?.asText() ?: throw BadRequestException("A link needs the id of its entity")
                    XodusDatabase.wrap(type, XodusDatabase.findEntity(id) ?: throw BadRequestException("No entity with id $id"))
                }
                Iterable::class.java.isAssignableFrom(type) -> {
                    val elementType = kType.arguments.firstOrNull()?.type
                    node.map { if (elementType == null) mapper.convertValue(it, Any::class.java) else convert(it, elementType) }
                        .let { if (Set::class.java.isAssignableFrom(type)) it.toSet() else it }
                }
                else -> mapper.convertValue(node, mapper.typeFactory.constructType(kType.javaType))
            }
        }
    }
}
