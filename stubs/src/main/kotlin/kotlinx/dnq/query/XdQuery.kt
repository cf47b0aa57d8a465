// Stands in for the tracker platform's persistence: queries over the in-memory store.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.store.Store
import kotlin.reflect.KProperty1

interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<T>
    fun entities(): List<Entity>
}

open class XdQueryImpl<out T : XdEntity>(override val entityType: XdEntityType<T>, private val source: () -> List<Entity>) : XdQuery<T> {
    override fun entities() = source()
}

/** The entities linked from [owner] under [link]. */
class XdMutableQuery<T : XdEntity>(entityType: XdEntityType<T>, private val owner: Entity, private val link: String) :
    XdQueryImpl<T>(entityType, { owner.getLinks(link).toList() }) {
    fun add(value: XdEntity) { owner.addLink(link, value.entity) }
    fun remove(value: XdEntity) { owner.deleteLink(link, value.entity) }
    fun clear() = owner.getLinks(link).toList().forEach { owner.deleteLink(link, it) }
}

/** A condition built from a property reference, for query(). */
class NodeBase(val matches: (XdEntity) -> Boolean)

/** The scope of filter {}: comparisons there are plain Booleans. */
object FilteringContext {
    infix fun <V> V.eq(value: V?): Boolean = this == value
}

/**
 * This builds an in-memory predicate over wrapped entities, whereas in Xodus-DNQ it builds a
 * search node that the entity store evaluates.
 */
@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, V> KProperty1<R, V>.eq(value: V?) = NodeBase { (this as KProperty1<XdEntity, V>).get(it) == value }

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entities().asSequence().map { entityType.wrap(it) }
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = asSequence().asIterable()
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.first(): T = asSequence().first()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()
fun <T : XdEntity> XdQuery<T>.firstOrNull(predicate: (T) -> Boolean): T? = asSequence().firstOrNull(predicate)
fun <T : XdEntity> XdQuery<T>.size(): Int = entities().size
fun XdQuery<*>.isEmpty(): Boolean = entities().isEmpty()
@JvmName("isNotEmptyFunction")
fun XdQuery<*>.isNotEmpty(): Boolean = entities().isNotEmpty()
val XdQuery<*>.isNotEmpty: Boolean get() = entities().isNotEmpty()
operator fun <T : XdEntity> XdQuery<T>.contains(value: XdEntity?): Boolean = value != null && entities().contains(value.entity)

/**
 * The clause runs in memory on every wrapped entity, whereas in Xodus-DNQ it builds a search tree
 * that the store evaluates.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> =
    XdQueryImpl(entityType) { entities().filter { FilteringContext.clause(entityType.wrap(it)) } }

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> =
    XdQueryImpl(entityType) { entities().filter { node.matches(entityType.wrap(it)) } }

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> XdQuery<T>.sortedBy(property: KProperty1<T, *>, asc: Boolean = true): XdQuery<T> = XdQueryImpl(entityType) {
    val comparator = compareBy<Entity, Comparable<Any>?>(nullsFirst()) { property.get(entityType.wrap(it)) as Comparable<Any>? }
    entities().sortedWith(if (asc) comparator else comparator.reversed())
}

fun <T : XdEntity> XdQuery<T>.intersect(other: XdQuery<T>): XdQuery<T> =
    XdQueryImpl(entityType) { other.entities().toSet().let { o -> entities().filter { it in o } } }

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> = all().filter(clause)
fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)
fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQueryImpl(this) { emptyList() }

