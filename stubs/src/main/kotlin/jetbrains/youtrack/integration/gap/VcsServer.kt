// Stands in for the tracker's platform: the REST wrapper base of the servers its integrations talk to.
package jetbrains.youtrack.integration.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence

/**
 * A server: its url, whether it is enabled, and its changes processors (the entities of
 * changesProcessorType() whose "server" link is this server, wrapped by the ChangesProcessorAware
 * bean that matches them). Updating it needs UPDATE_PROJECT.
 */
abstract class VcsServer<T : ChangesProcessor> : DatabaseEntity() {
    override val xdEntity: XdVcsServer by entityDelegate()

    var url by string()

    private var heldEnabled = true

    var enabled: Boolean
        get() = if (boundEntity != null) xdEntity.enabled else heldEnabled
        set(value) {
            if (boundEntity != null) xdEntity.enabled = value else heldEnabled = value
        }

    private var heldProcessors: List<T> = emptyList()

    /**
     * A server made from request JSON holds the processors the request named.
     */
    var changesProcessors: List<T>
        get() = if (boundEntity == null) heldProcessors else storedProcessors().map { wrap(it) }
        set(value) {
            heldProcessors = value
        }

    abstract fun changesProcessorType(): XdEntityType<*>

    override fun canUpdate(): Boolean = security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT)

    /**
     * Applies url and enabled; provided changesProcessors become the server's processors: the
     * ones not named are deleted, the named ones of other servers move here.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        that as VcsServer<*>
        if (that.provides(VcsServer<*>::url)) url = that.url
        if (that.provides(VcsServer<*>::enabled)) enabled = that.enabled
        if (that.provides(VcsServer<*>::changesProcessors)) {
            val named = that.changesProcessors.mapNotNull { it.id }.toSet()
            val stored = storedProcessors()
            stored.filter { it.xdId !in named }.forEach { it.delete() }
            (named - stored.map { it.xdId }.toSet()).forEach { id ->
                XodusDatabase.findEntity(id)?.setLink("server", boundEntity)
            }
        }
    }

    private fun storedProcessors(): List<XdVcsChangeProcessor> =
        changesProcessorType().all().asSequence()
            .filter { it.entity.getLink("server") == boundEntity }
            .filterIsInstance<XdVcsChangeProcessor>()
            .toList()

    @Suppress("UNCHECKED_CAST")
    private fun wrap(processor: XdVcsChangeProcessor): T =
        ServiceLocator.getBeans(ChangesProcessorAware::class.java).first { it.match(processor) }.wrap(processor) as T
}
