/*
 * Registers REST API documentation for VCS hosting server entity types in two ways.
 * VcsHostingServerRestDocEntities is a function object. When given a container, it appends eight
 * GapEntityDocRef entries to that container's entities list. Each entry gets an entity doc value
 * and two property refs built from separately named doc values. VcsHostingServerRestDoc instead
 * describes its entities through the builder lambda passed to the GapDocContainer constructor,
 * with inline text for each entity and field. Entries are appended in source order, and within
 * each entity ref, Property1 is added before Property2.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapEntityDocRef
import jetbrains.youtrack.gaprest.doc.model.GapPropertyDocRef
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.gap.BitBucketServer
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.gap.BitbucketStandaloneServer
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.gap.GiteaServer
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.gap.GogsServer
import jetbrains.youtrack.integration.vcs.impl.github.gap.GitHubServer
import jetbrains.youtrack.integration.vcs.impl.gitlab.gap.GitLabServer
import jetbrains.youtrack.integration.vcs.impl.space.gap.SpaceServer

/**
 * Because the object is typed as (GapDocContainer) -> Unit, it can be passed anywhere such a
 * callback is accepted. The duplicate check below runs only within one entity ref. Nothing here
 * checks whether entities already holds a ref for the same class, so each call to invoke repeats
 * all eight add calls.
 */
object VcsHostingServerRestDocEntities : (GapDocContainer) -> Unit {
  override fun invoke(container: GapDocContainer) {
    val entities = container.entities
    // Inside apply, doc, properties and type are resolved on the new GapEntityDocRef. That is why
    // each GapPropertyDocRef receives the type of the entity ref it is added to.
    entities.add(GapEntityDocRef(VcsHostingServer::class).apply {
      doc(VcsHostingServerDoc)
      // The any check compares each stored property with prop using equals. For example, if
      // VcsHostingServerProperty2 equaled VcsHostingServerProperty1, the block at 27 would throw
      // IllegalStateException. That happens inside apply, before entities.add runs for this
      // entity, so invoke stops without adding it.
      VcsHostingServerProperty1.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(VcsHostingServerPropertyDoc1)
        })
      }
      // The second property is checked against the list that already holds the first. This keeps
      // at most one GapPropertyDocRef per distinct property on this entity.
      VcsHostingServerProperty2.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(VcsHostingServerPropertyDoc2)
        })
      }
    })
    // Each remaining server class follows the same steps: set the entity doc, add two checked
    // property refs, then append the finished ref to entities.
    entities.add(GapEntityDocRef(GogsServer::class).apply {
      doc(GogsServerDoc)
      GogsServerProperty1.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(GogsServerPropertyDoc1)
        })
      }
      GogsServerProperty2.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(GogsServerPropertyDoc2)
        })
      }
    })
    entities.add(GapEntityDocRef(GiteaServer::class).apply {
      doc(GiteaServerDoc)
      GiteaServerProperty1.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(GiteaServerPropertyDoc1)
        })
      }
      GiteaServerProperty2.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(GiteaServerPropertyDoc2)
        })
      }
    })
    entities.add(GapEntityDocRef(SpaceServer::class).apply {
      doc(SpaceServerDoc)
      SpaceServerProperty1.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(SpaceServerPropertyDoc1)
        })
      }
      SpaceServerProperty2.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(SpaceServerPropertyDoc2)
        })
      }
    })
    entities.add(GapEntityDocRef(GitHubServer::class).apply {
      doc(GitHubServerDoc)
      GitHubServerProperty1.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(GitHubServerPropertyDoc1)
        })
      }
      GitHubServerProperty2.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(GitHubServerPropertyDoc2)
        })
      }
    })
    entities.add(GapEntityDocRef(GitLabServer::class).apply {
      doc(GitLabServerDoc)
      GitLabServerProperty1.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(GitLabServerPropertyDoc1)
        })
      }
      GitLabServerProperty2.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(GitLabServerPropertyDoc2)
        })
      }
    })
    // BitBucketServer and BitbucketStandaloneServer get separate refs with their own doc and
    // property values, even though both are imported from different packages under the bitbucket
    // integration.
    entities.add(GapEntityDocRef(BitBucketServer::class).apply {
      doc(BitBucketServerDoc)
      BitBucketServerProperty1.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(BitBucketServerPropertyDoc1)
        })
      }
      BitBucketServerProperty2.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(BitBucketServerPropertyDoc2)
        })
      }
    })
    // This is the last of the eight refs; after it, invoke returns, and the container's entities
    // list holds them in the order written here.
    entities.add(GapEntityDocRef(BitbucketStandaloneServer::class).apply {
      doc(BitbucketStandaloneServerDoc)
      BitbucketStandaloneServerProperty1.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(BitbucketStandaloneServerPropertyDoc1)
        })
      }
      BitbucketStandaloneServerProperty2.also {prop ->
        if (properties.any { it.property == prop }) throw IllegalStateException("Property $prop has already been declared.")
        properties.add(GapPropertyDocRef(type, prop).apply {
          doc(BitbucketStandaloneServerPropertyDoc2)
        })
      }
    })
  }
}

/**
 * The builder lambda is handed to the GapDocContainer constructor, so these declarations are set
 * up as part of constructing each VcsHostingServerRestDoc. Fields are named by Kotlin property
 * references, so renaming or removing a property in an entity class makes this code fail to
 * compile instead of leaving stale documentation.
 */
class VcsHostingServerRestDoc : GapDocContainer({
    entity<VcsHostingServer> {
        doc { "The basic entity that represents a VCS server." }
        // The property reference is bound to VcsHostingServer itself, so this text documents that
        // type's id rather than the id of any class listed further down.
        field(VcsHostingServer::id) {
            doc { "The database ID of the server." }
        }
        field(VcsHostingServer::url) {
            doc { "The url of the server." }
        }
    }
    /**
     * Each server class gets its own entity block, repeating the id and url descriptions through
     * references to that class's own properties.
     */
    entity<GogsServer> {
        doc { "Represents a Gogs server." }
        field(GogsServer::id) {
            doc { "The database ID of the server." }
        }
        field(GogsServer::url) {
            doc { "The url of the server." }
        }
    }
    entity<GiteaServer> {
        doc { "Represents a Gitea server." }
        field(GiteaServer::id) {
            doc { "The database ID of the server." }
        }
        field(GiteaServer::url) {
            doc { "The url of the server." }
        }
    }
    entity<SpaceServer> {
        doc { "Represents a Space server." }
        field(SpaceServer::id) {
            doc { "The database ID of the server." }
        }
        field(SpaceServer::url) {
            doc { "The url of the server." }
        }
    }
    /**
     * This block documents only id for GitHubServer, without a url field. The builder covers five
     * entity types, while VcsHostingServerRestDocEntities registers eight, including GitLabServer
     * and both Bitbucket classes.
     */
    entity<GitHubServer> {
        doc { "Represents a GitHub server." }
        field(GitHubServer::id) {
            doc { "The database ID of the server." }
        }
    }
})
