// Stands in for the tracker platform's marker of beans that run on each node of a cluster (the stand-in has one).
package jetbrains.youtrack.core.annotations

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class LocalScoped
