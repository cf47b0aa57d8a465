// Stands in for the tracker's platform: finding an entity by its id.
package jetbrains.youtrack.persistent

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.store.Store

/**
 * The entity with that id, wrapped as its own type, or null when there is none. It may be of
 * another type than this one: callers check.
 */
fun <T : XdEntity> XdEntityType<T>.tryFindById(id: String): XdEntity? =
    Store.findById(id)?.let { wrap(it) }
