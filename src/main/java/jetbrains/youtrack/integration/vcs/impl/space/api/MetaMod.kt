/*
 * Change metadata holding the method, timestamp and principal, all lateinit.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

open class MetaMod {
  lateinit var method: String
  lateinit var timestamp: SpaceTimeStamp
  lateinit var principal: SpacePrincipal
}
