// Stands in for the tracker platform's REST documentation model: descriptions of REST entities and their fields.
package jetbrains.youtrack.gaprest.doc.model

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

class GapDocStringBuilder {
    var description: String? = null
}

/**
 * Runs a doc block: a String it returns is the description, otherwise what it set.
 */
private fun <R> describe(block: GapDocStringBuilder.() -> R): String? =
    GapDocStringBuilder().let { builder -> (builder.block() as? String) ?: builder.description }

class GapPropertyDocRef(val type: KClass<*>, val property: KProperty1<*, *>) {
    var description: String? = null

    fun <R> doc(block: GapDocStringBuilder.() -> R) {
        description = describe(block)
    }
}

class GapEntityDocRef(val type: KClass<*>) {
    var description: String? = null
    val properties: MutableList<GapPropertyDocRef> = ArrayList()

    fun <R> doc(block: GapDocStringBuilder.() -> R) {
        description = describe(block)
    }
}

/**
 * The scope of `entity<T> { doc { ... }; field(T::x) { doc { ... } } }`.
 */
class GapEntityDocBuilder<T : Any>(val ref: GapEntityDocRef) {
    fun <R> doc(block: GapDocStringBuilder.() -> R) = ref.doc(block)

    fun field(property: KProperty1<T, *>, block: GapPropertyDocRef.() -> Unit) {
        ref.properties.add(GapPropertyDocRef(ref.type, property).apply(block))
    }
}

/**
 * The scope of the property descriptions in `T::class describedBy { "..." } { T::x describedBy { "..." } }`.
 */
class GapDescribedEntity(val ref: GapEntityDocRef) {
    infix fun <R> KProperty1<*, *>.describedBy(block: GapDocStringBuilder.() -> R) {
        ref.properties.add(GapPropertyDocRef(ref.type, this).apply { doc(block) })
    }
}

class GapEntityDescription(val doc: () -> Any, val properties: GapDescribedEntity.() -> Unit)

/**
 * The REST documentation of some entities, declared in [init].
 */
open class GapDocContainer(init: GapDocContainer.() -> Unit) {
    val entities: MutableList<GapEntityDocRef> = ArrayList()

    init {
        init()
    }

    inline fun <reified T : Any> entity(block: GapEntityDocBuilder<T>.() -> Unit) {
        entities.add(GapEntityDocRef(T::class).also { GapEntityDocBuilder<T>(it).block() })
    }

    /**
     * `{ "text" } { properties }`: an entity's description followed by its properties'.
     */
    operator fun (() -> Any).invoke(properties: GapDescribedEntity.() -> Unit) = GapEntityDescription(this, properties)

    infix fun KClass<*>.describedBy(description: GapEntityDescription) {
        val ref = GapEntityDocRef(this).apply { doc { description.doc() } }
        entities.add(ref)
        GapDescribedEntity(ref).(description.properties)()
    }
}
