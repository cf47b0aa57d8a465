// Stands in for the tracker platform's JMX grouping of managed beans.
package jetbrains.youtrack.core.jmx

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ManagedResourceType(val value: String)
