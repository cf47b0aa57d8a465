// Stands in for the tracker's platform: data migrations (refactorings), each run once.
package jetbrains.youtrack.refactoring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.xdProp
import mu.KLogger
import mu.KotlinLogging

/**
 * A migration of stored data, known by its name. apply() does the work and calls markApplied(),
 * after which runIfNotApplied() no longer runs it. When requireTnx() is true, apply() runs in one
 * transaction; otherwise it opens its own.
 */
abstract class XdRefactoring {
    open val name: String get() = javaClass.name

    val logger: KLogger = KotlinLogging.logger(javaClass.name)

    abstract fun apply()

    open fun requireTnx(): Boolean = true

    fun markApplied() {
        transactional { XdAppliedRefactoring.new { name = this@XdRefactoring.name } }
        logger.info { "Refactoring $name applied" }
    }

    val isApplied: Boolean
        get() = transactional { XdAppliedRefactoring.filter { it.name == name }.isNotEmpty }

    /**
     * Runs apply() unless the refactoring was applied before.
     */
    fun runIfNotApplied() {
        if (isApplied) return
        logger.info { "Running refactoring $name" }
        if (requireTnx()) transactional { apply() } else apply()
    }
}

/**
 * The record that the refactoring of that name was applied.
 */
class XdAppliedRefactoring(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAppliedRefactoring>()

    var name by xdProp("")
}

/**
 * Runs the action on each entity of the query, in transactions of up to 100 entities.
 */
fun <T : XdEntity> XdQuery<T>.processInBatches(name: String, action: (T) -> Unit) {
    val logger = KotlinLogging.logger(XdRefactoring::class.java.name)
    val all = transactional { toList() }
    all.chunked(100).forEachIndexed { index, batch ->
        transactional { batch.forEach(action) }
        logger.info { "$name: batch ${index + 1} of ${(all.size + 99) / 100} done" }
    }
}
