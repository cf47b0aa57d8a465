/*
 * Shortcuts to the two type-mapping beans, looked up by component name on every read.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.springframework.configuration.runtime.ServiceLocator

val vcsHostingServersTypeMapping
    get() = ServiceLocator.getBean("vcsHostingServersTypeMapping") as VcsHostingServersTypeMapping

val vcsHostingProcessorsTypeMapping
    get() = ServiceLocator.getBean("vcsHostingProcessorsTypeMapping") as VcsHostingProcessorsTypeMapping
