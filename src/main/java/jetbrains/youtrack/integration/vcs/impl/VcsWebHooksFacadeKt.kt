@file:JvmName("VcsWebHooksFacadeKt")

package jetbrains.youtrack.integration.vcs.impl

import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * The bean is looked up by its simple class name with the first letter lowercased.
 */
internal val vcsHostingsServiceRegistry: VcsHostingsServiceRegistryImpl get() {
    val registryClass = VcsHostingsServiceRegistryImpl::class.java
    return ServiceLocator.getBean(registryClass.simpleName.take(1).lowercase() + registryClass.simpleName.drop(1)) as VcsHostingsServiceRegistryImpl
}
