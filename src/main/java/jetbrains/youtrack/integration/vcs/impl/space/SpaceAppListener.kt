/*
 * Reacts to XdSpaceServer persistence events by asking the Space service to set up an application.
 * On creation this happens only when no appId is stored yet, and on update only when the url
 * changed.
 */
package jetbrains.youtrack.integration.vcs.impl.space

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceServer
import kotlinx.dnq.util.hasChanges
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class SpaceAppListener(
    @Qualifier("spaceVCSService")
    private val spaceService: SpaceService
) :
    SelfRegisteredXdListener<XdSpaceServer>() {

    override fun addedSync(added: XdSpaceServer) {

        // A server that already carries an appId is left as it is.
        if (added.appId == null) {
            setupApplication(added)
        }
    }

    override fun updatedSync(old: XdSpaceServer, current: XdSpaceServer) {
        if (old.hasChanges(XdSpaceServer::url)) {
            setupApplication(current)
        }
    }

    private fun setupApplication(xdSpaceServer: XdSpaceServer) {
        spaceService.setupApplication(xdSpaceServer)
    }
}
