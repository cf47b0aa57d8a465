package jetbrains.youtrack.integration.vcs.impl.space.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceServer

open class SpaceServer : VcsHostingServer<SpaceChangesProcessor>() {
    override val xdEntity: XdSpaceServer by entityDelegate()

    /**
     * The client id of the Space application the server is reached through.
     */
    var clientId: String? by string()

    /**
     * Write-only in JSON: the application's secret is accepted on input but never serialized back.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var clientSecret: String? by string()

    fun changesProcessorClass(): Class<SpaceChangesProcessor> = SpaceChangesProcessor::class.java

    /**
     * Final, so subclasses cannot change the persisted processor type this server creates.
     */
    final override fun changesProcessorType(): XdSpaceChangesProcessor.Companion = XdSpaceChangesProcessor

    /**
     * The application credentials are copied in addition to the fields the superclass copies.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        this.apply(that, SpaceServer::clientId)
        this.apply(that, SpaceServer::clientSecret)
    }
}
