// Stands in for the tracker's platform: the link of a build on its CI server.
package jetbrains.youtrack.integration.service

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.youtrack.integration.persistence.XdVcsServer

interface BuildUrlProvider {
    fun buildHref(server: XdVcsServer, build: XdBuild): String
}
