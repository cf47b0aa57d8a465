/*
 * Connects the generic VCS integration to the shared hosting service. Processors come from the
 * XdGenericVcsChangesProcessor entity type, and REST calls go to a client that does no remote
 * work. Incoming webhook payloads are cast to GenericVcsServerWebHook and handed to
 * GenericVcsChangeConsumer. When a change is looked up by hash, its author is resolved from the
 * change's user, and the logged-in user is the fallback.
 */
package jetbrains.youtrack.integration.vcs.impl.generic

import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcsUserResolutionService
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.VcsHostingService
import jetbrains.youtrack.integration.vcs.impl.generic.api.GenericVcsServerWebHook
import jetbrains.youtrack.integration.vcs.persistence.XdGenericVcsChangesProcessor
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import org.springframework.stereotype.Service

@Service
class GenericVcsChangesService : VcsHostingService<XdGenericVcsChangesProcessor, SimpleNOPVcsRest>() {
  override val entityType: XdEntityType<XdGenericVcsChangesProcessor> = XdGenericVcsChangesProcessor
  override val integrationType: String
    get() = "Generic"

  override val urlProvider: GenericVcsChangeUrlProvider
    get() = GenericVcsChangeUrlProvider

  override fun rest(processor: XdGenericVcsChangesProcessor): SimpleNOPVcsRest {
    return SimpleNOPVcsRest(processor)
  }

  override fun mapChange(change: XdVcsChange): CommonChangeDTO {
    // An anonymous subclass with no members of its own; tweakChangeDto then fills its fields from
    // the stored change.
    val result = object : CommonChangeDTO() {

    }
    tweakChangeDto(change, result)
    return result
  }

  override fun consume(processor: XdGenericVcsChangesProcessor, payload: Any) {
    // The cast throws ClassCastException for any payload that is not a GenericVcsServerWebHook.
    GenericVcsChangeConsumer(this, processor).consume(payload as GenericVcsServerWebHook)
  }

  override fun isEnabled(): Boolean {
    return true
  }

  override fun tryFindChange(processor: XdGenericVcsChangesProcessor, hash: String, change: VcsChange?): CommonChangeDTO {
    var user: XdUser? = null
    if (change != null) {
      val changeUser: User? = change.user
      var resolution: UserResolution? = null
      if (changeUser != null) {
        // A null email is replaced by an empty string before resolution, and the login is passed
        // as is.
        val email = changeUser.email ?: ""
        resolution = vcsUserResolutionService.resolveUser(processor, email, changeUser.login, processor.NO_USER_REASON, processor.MULTI_USER_REASON, processor.NOT_COMMITER_USER_REASON)
      }
      user = resolution?.user
    }
    // Reached when there is no change, the change has no user, or resolution found nobody; in each
    // case the DTO is attributed to the logged-in user.
    if (user == null) {
      user = loggedInUser
    }
    return GenericChangeDTO(hash, processor, user, change?.text)
  }

  override val queryAll: XdQuery<XdGenericVcsChangesProcessor>
    get() = XdGenericVcsChangesProcessor.all()
}
