// Stands in for the tracker platform's bean lookup: the Spring context the start builds.
package jetbrains.youtrack.spring.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    private var context: ApplicationContext? = null

    /**
     * Called by the start once the context is built.
     */
    fun setContext(applicationContext: ApplicationContext) {
        context = applicationContext
    }

    private val applicationContext: ApplicationContext
        get() = context ?: throw IllegalStateException("The application context is not set up")

    fun getBean(name: String): Any = applicationContext.getBean(name)

    fun <T> getBean(type: Class<T>): T = applicationContext.getBean(type)

    fun <T> getBeans(type: Class<T>): Collection<T> = applicationContext.getBeansOfType(type).values
}
