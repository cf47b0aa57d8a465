// Stands in for the tracker platform's persistence: property and link delegates of entities.
package kotlinx.dnq

import kotlinx.dnq.query.XdMutableQuery
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A stored property that is never null: an unset property reads as [default]. */
fun <T : Comparable<*>> xdProp(default: T) = object : ReadWriteProperty<XdEntity, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = thisRef.entity.getProperty(property.name) as T? ?: default
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) {
        thisRef.entity.setProperty(property.name, value)
    }
}

/** A stored property that may be unset (null). */
fun <T : Comparable<*>> xdNullableProp() = object : ReadWriteProperty<XdEntity, T?> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = thisRef.entity.getProperty(property.name) as T?
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T?) {
        if (value == null) thisRef.entity.deleteProperty(property.name) else thisRef.entity.setProperty(property.name, value)
    }
}

/** A link to at most one entity. */
fun <T : XdEntity> xdLink(type: XdEntityType<T>) = object : ReadWriteProperty<XdEntity, T?> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = thisRef.entity.getLink(property.name)?.let { type.wrap(it) }
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T?) {
        thisRef.entity.setLink(property.name, value?.entity)
    }
}

/** A link to exactly one entity; reading it unset throws. */
fun <T : XdEntity> xdRequiredLink(type: XdEntityType<T>) = object : ReadWriteProperty<XdEntity, T> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = thisRef.entity.getLink(property.name)?.let { type.wrap(it) }
        ?: throw IllegalStateException("${property.name} of $thisRef is not set")
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) {
        thisRef.entity.setLink(property.name, value.entity)
    }
}

/** A link to any number of entities. */
fun <T : XdEntity> xdLinks(type: XdEntityType<T>) = ReadOnlyProperty<XdEntity, XdMutableQuery<T>> { thisRef, property ->
    XdMutableQuery(type, thisRef.entity, property.name)
}
