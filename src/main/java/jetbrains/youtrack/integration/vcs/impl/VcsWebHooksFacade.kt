/*
 * Declares the webhook and import operations each VCS hosting integration exposes for its
 * processor type, plus a lookup of the hosting service registry bean.
 */
package jetbrains.youtrack.integration.vcs.impl

import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.spring.runtime.ServiceLocator

interface VcsWebHooksFacade<PROCESSOR : XdVcsHostingChangesProcessor> {
    fun ping(processor: PROCESSOR)
    fun createHook(processor: PROCESSOR)
    fun deleteHook(processor: PROCESSOR, credentials: CredentialsDTO)
    fun addPullRequestSupport(processor: PROCESSOR, importData: Boolean = true)
    fun runImport(processor: PROCESSOR, onlyPullRequests: Boolean)
}

internal val vcsHostingsServiceRegistry: VcsHostingsServiceRegistryImpl get() {
    val registryClass = VcsHostingsServiceRegistryImpl::class.java
    // The bean name is the class simple name with its first letter lowercased, matching the lookup
    // of the outbound connection manager.
    return ServiceLocator.getBean(registryClass.simpleName.take(1).lowercase() + registryClass.simpleName.drop(1)) as VcsHostingsServiceRegistryImpl
}
