// Stands in for the tracker platform's transactions over the in-memory store (kotlinx.dnq.store).
package jetbrains.youtrack.core

import kotlinx.dnq.store.Store

/** Runs [block] in a transaction, flushed at its end; a call inside another one joins it. */
fun <T> transactional(block: () -> T): T = Store.transactional(block)

/** Keeps the changes made so far in the current transaction, calling the listeners. */
fun flush() = Store.flush()

/** Drops the changes made since the last flush. */
fun revert() = Store.revert()
