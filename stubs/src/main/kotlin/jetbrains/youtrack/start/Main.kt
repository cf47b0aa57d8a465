// The start: plays the tracker platform's part for the module and no more. It builds the Spring
// context over the module and the stand-in, makes what the platform already holds (users, a
// project with issues), runs the refactorings not yet applied, registers the entity listeners,
// starts the scheduled tasks and serves the REST resources under http://127.0.0.1:<port>/api.
package jetbrains.youtrack.start

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scheduling.LocalScheduling
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.isEmpty
import mu.KotlinLogging
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.servlet.ServletContainer
import org.springframework.beans.factory.support.RootBeanDefinition
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter
import java.net.InetSocketAddress
import javax.ws.rs.Path
import javax.ws.rs.ext.Provider

private val logger = KotlinLogging.logger("start")

/** The refactorings in the order the platform applies them. */
private val refactorings = listOf("CreateDefaultHVCSServers", "MigrateToRepositoryPath", "MoveHookIdToString",
    "SwitchApiKeyOwners", "MergeSameGitlabChangesProcessors", "SwitchBitBucketToApi20Hook", "TryToSupportPullRequest")

fun main() {
    start(System.getProperty("port", "8080").toInt()).join()
}

fun start(port: Int): Server {
    System.getProperties().putIfAbsent("jetbrains.youtrack.webHooksBaseUrl", "http://127.0.0.1:$port")
    System.getProperties().putIfAbsent("jetbrains.youtrack.bitbucket.ip4addresses", "127.0.0.1/32")

    // entity types register when their classes load
    classesUnder(XdEntity::class.java).forEach { Class.forName(it.name) }
    val context = AnnotationConfigApplicationContext()
    context.scan("jetbrains")
    classesUnder(XdRefactoring::class.java).forEach { context.registerBeanDefinition(it.name, RootBeanDefinition(it)) }
    context.refresh()
    jetbrains.youtrack.spring.runtime.ServiceLocator.setContext(context)

    transactional { if (XdUser.all().isEmpty()) createPlatformData() }
    context.getBeansOfType(XdRefactoring::class.java).values
        .sortedBy { refactorings.indexOf(it.javaClass.simpleName.removePrefix("Refactoring")) }
        .forEach { it.runIfNotApplied() }
    context.getBeansOfType(GlobalXdListener::class.java).values.forEach { it.register() }
    applicationStateHolder.set(ApplicationState.RUNNING)
    LocalScheduling.start(context.getBeansOfType(LocalScheduling::class.java).values)

    val resources = ResourceConfig()
        .registerInstances(context.getBeansWithAnnotation(Path::class.java).values.toSet() +
                context.getBeansWithAnnotation(Provider::class.java).values.toSet())
        .register(JacksonFeature::class.java)
    val server = Server(InetSocketAddress("127.0.0.1", port))
    server.handler = ServletContextHandler().apply { addServlet(ServletHolder(ServletContainer(resources)), "/api/*") }
    server.start()
    logger.info { "Serving http://127.0.0.1:$port/api" }
    return server
}

/** An administrator, a user without admin rights, and a project with a few issues. */
private fun createPlatformData() {
    XdUser.new { login = "admin"; fullName = "Administrator"; email = "admin@localhost"; password = "admin"; this.admin = true }
    XdUser.new { login = "user"; fullName = "User"; email = "user@localhost"; password = "user" }
    val project = XdProject.new { name = "Demo"; shortName = "DEMO" }
    (1..3).forEach { n -> XdIssue.new { this.project = project; numberInProject = n.toLong(); summary = "Issue $n" } }
    logger.info { "Project DEMO has the id ${project.xdId}" }
}

private fun <T> classesUnder(base: Class<T>): List<Class<out T>> =
    ClassPathScanningCandidateComponentProvider(false).apply { addIncludeFilter(AssignableTypeFilter(base)) }
        .findCandidateComponents("jetbrains")
        .map { @Suppress("UNCHECKED_CAST") (Class.forName(it.beanClassName) as Class<out T>) }
