/*
 * Open base for subscription filters, passing its className straight to SpaceClassedRestObject.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

open class SpaceSubscriptionFilter(className: String) : SpaceClassedRestObject(className)
