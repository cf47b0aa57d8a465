// Stands in for the tracker platform's REST framework: marks a resource that is not part of the public REST API.
package jetbrains.youtrack.gaprest

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RestInternal
