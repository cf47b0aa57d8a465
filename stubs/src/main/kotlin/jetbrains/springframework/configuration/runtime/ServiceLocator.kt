// Stands in for the tracker platform's older bean lookup: the same Spring context as jetbrains.youtrack.spring.runtime.ServiceLocator.
package jetbrains.springframework.configuration.runtime

object ServiceLocator {
    fun getBean(name: String): Any = jetbrains.youtrack.spring.runtime.ServiceLocator.getBean(name)

    fun <T> getBean(type: Class<T>): T = jetbrains.youtrack.spring.runtime.ServiceLocator.getBean(type)
}
