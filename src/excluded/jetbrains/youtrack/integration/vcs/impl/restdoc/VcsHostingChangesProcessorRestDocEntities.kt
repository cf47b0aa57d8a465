/*
 * Builds REST documentation entries for VCS hosting changes processors: one for the shared
 * VcsHostingChangesProcessor settings and one for each hosting kind. The single invoke call
 * appends GapEntityDocRef objects to the given container's entities in a fixed order. Each entity
 * is filled inside apply, where doc sets its description and properties collects GapPropertyDocRef
 * items built from the entity's own type and a Kotlin property reference. Before each property is
 * added, the entity's properties are scanned for the same reference, and a match aborts the whole
 * call with IllegalStateException from error. Only repeated properties within one entity are
 * checked, so calling invoke twice on one container adds a second full set of entities.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapEntityDocRef
import jetbrains.youtrack.gaprest.doc.model.GapPropertyDocRef
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.gap.BitBucketChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.gap.BitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.gap.GiteaChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.gap.GogsChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.github.gap.GitHubChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gitlab.gap.GitLabChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.space.gap.SpaceChangesProcessor

/**
 * Implementing the function type lets this object be passed wherever a (GapDocContainer) -> Unit
 * is expected. It keeps no state of its own, so each call touches only the container it is given.
 */
public object VcsHostingChangesProcessorRestDocEntities: (GapDocContainer) -> Unit {
  override fun invoke(container: GapDocContainer) {

    // New entries go straight into the container's own entities, so the order of the adds below is
    // the order in which they end up there.
    val entities = container.entities

    // Inside apply, properties and type belong to this new GapEntityDocRef, so every property
    // reference below is bound to this entity's type.
    entities.add(GapEntityDocRef(VcsHostingChangesProcessor::class).apply {
      doc { description = "Describes settings for VCS processor" }
    
      // Each property may be declared only once per entity.
      val propName = VcsHostingChangesProcessor::server
      // Property references are compared with ==, so the check catches only the same property of
      // the same class, such as VcsHostingChangesProcessor::server given twice. error throws
      // before anything is added, and entities already added stay in the container.
      if (properties.any { (it.property == propName) })
        error("Property $propName has already been declared.")
    
      // The property is added right after its check, so the scan before the next property already
      // sees it.
      properties.add(GapPropertyDocRef(type, propName).apply {
        doc { description = "VCS server of the processor" }
      })
    
      val propName1 = VcsHostingChangesProcessor::path
      if (properties.any { (it.property == propName1) })
        error("Property $propName1 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName1).apply {
        doc { description = "Path of the repository" }
      })
    
      val propName2 = VcsHostingChangesProcessor::branchSpecification
      if (properties.any { (it.property == propName2) })
        error("Property $propName2 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName2).apply {
        doc { description = "Branch specification" }
      })
    
      val propName3 = VcsHostingChangesProcessor::committers
      if (properties.any { (it.property == propName3) })
        error("Property $propName3 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName3).apply {
        doc { description = "Committers" }
      })
    
      // This is the last of the five shared properties. Each hosting entity below declares only
      // its own fields.
      val propName4 = VcsHostingChangesProcessor::enabled
      if (properties.any { (it.property == propName4) })
        error("Property $propName4 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName4).apply {
        doc { description = "Whether the processor is enabled" }
      })
    
    })

    // Each entity has its own properties, so GitHub's repositoryName does not clash with the same
    // name on Gogs, Gitea or the other entities later on. The duplicate check looks only inside
    // the entity being built.
    entities.add(GapEntityDocRef(GitHubChangesProcessor::class).apply {
      doc { description = "Describes GitHub VCS hosting" }
    
      val propName5 = GitHubChangesProcessor::repositoryOwner
      if (properties.any { (it.property == propName5) })
        error("Property $propName5 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName5).apply {
        doc { description = "Repository owner" }
      })
    
      val propName6 = GitHubChangesProcessor::repositoryName
      if (properties.any { (it.property == propName6) })
        error("Property $propName6 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName6).apply {
        doc { description = "Repository name" }
      })
    
    })

    // Same shape as the GitHub entry: repository owner plus repository name.
    entities.add(GapEntityDocRef(GogsChangesProcessor::class).apply {
      doc { description = "Describes Gogs VCS hosting" }
    
      val propName7 = GogsChangesProcessor::repositoryOwner
      if (properties.any { (it.property == propName7) })
        error("Property $propName7 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName7).apply {
        doc { description = "Repository owner" }
      })
    
      val propName8 = GogsChangesProcessor::repositoryName
      if (properties.any { (it.property == propName8) })
        error("Property $propName8 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName8).apply {
        doc { description = "Repository name" }
      })
    
    })

    // Gitea mirrors Gogs: an owner and a repository name, each with its own duplicate check.
    entities.add(GapEntityDocRef(GiteaChangesProcessor::class).apply {
      doc { description = "Describes Gitea VCS hosting" }
    
      val propName9 = GiteaChangesProcessor::repositoryOwner
      if (properties.any { (it.property == propName9) })
        error("Property $propName9 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName9).apply {
        doc { description = "Repository owner" }
      })
    
      val propName10 = GiteaChangesProcessor::repositoryName
      if (properties.any { (it.property == propName10) })
        error("Property $propName10 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName10).apply {
        doc { description = "Repository name" }
      })
    
    })

    // Space names a repository by projectKey, not by an owner.
    entities.add(GapEntityDocRef(SpaceChangesProcessor::class).apply {
      doc { description = "Describes JetBrains Space settings" }
    
      val propName11 = SpaceChangesProcessor::projectKey
      if (properties.any { (it.property == propName11) })
        error("Property $propName11 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName11).apply {
        doc { description = "Project key" }
      })
    
      val propName12 = SpaceChangesProcessor::repositoryName
      if (properties.any { (it.property == propName12) })
        error("Property $propName12 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName12).apply {
        doc { description = "Repository name" }
      })
    
    })

    // GitLab names the project by projectId, with repositoryName alongside.
    entities.add(GapEntityDocRef(GitLabChangesProcessor::class).apply {
      doc { description = "Describes GitLab hosting settings" }
    
      val propName13 = GitLabChangesProcessor::projectId
      if (properties.any { (it.property == propName13) })
        error("Property $propName13 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName13).apply {
        doc { description = "Project ID" }
      })
    
      val propName14 = GitLabChangesProcessor::repositoryName
      if (properties.any { (it.property == propName14) })
        error("Property $propName14 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName14).apply {
        doc { description = "Repository name" }
      })
    
    })

    // The BitBucket cloud processor uses the owner-and-name pair, like GitHub.
    entities.add(GapEntityDocRef(BitBucketChangesProcessor::class).apply {
      doc { description = "Describes BitBucket configuration settings" }
    
      val propName15 = BitBucketChangesProcessor::repositoryOwner
      if (properties.any { (it.property == propName15) })
        error("Property $propName15 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName15).apply {
        doc { description = "Repository owner" }
      })
    
      val propName16 = BitBucketChangesProcessor::repositoryName
      if (properties.any { (it.property == propName16) })
        error("Property $propName16 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName16).apply {
        doc { description = "Repository name" }
      })
    
    })

    // The standalone Bitbucket processor uses projectKey plus repositoryName, like Space. It is
    // the last entity added, so it comes last among the entries this call adds to the container.
    entities.add(GapEntityDocRef(BitbucketStandaloneChangesProcessor::class).apply {
      doc { description = "Describes BitBucket standalone processor" }
    
      val propName17 = BitbucketStandaloneChangesProcessor::projectKey
      if (properties.any { (it.property == propName17) })
        error("Property $propName17 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName17).apply {
        doc { description = "Project key" }
      })
    
      val propName18 = BitbucketStandaloneChangesProcessor::repositoryName
      if (properties.any { (it.property == propName18) })
        error("Property $propName18 has already been declared.")
    
      properties.add(GapPropertyDocRef(type, propName18).apply {
        doc { description = "Repository name" }
      })
    
    })

  }
}
