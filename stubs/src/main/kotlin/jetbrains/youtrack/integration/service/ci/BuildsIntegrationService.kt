// Stands in for the tracker's platform: the base of its CI (build server) integrations.
package jetbrains.youtrack.integration.service.ci

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.buildId
import jetbrains.youtrack.integration.persistence.buildTypeId
import jetbrains.youtrack.integration.service.VcsCommonService
import jetbrains.youtrack.integration.service.runAs
import jetbrains.youtrack.integration.service.vcs.mentionedIssues
import mu.KLogging

/**
 * A build as a CI integration hands it over: its number, status and the commit messages issue
 * ids are looked up in.
 */
open class BuildDTO {
    var number: String? = null
    var status: String? = null
    var messages: List<String> = emptyList()
}

/**
 * What a CI integration processes a build with.
 */
interface BuildProcessingAdapter

/**
 * apply stores the build as an XdBuild (the integration fills it in postProcessBuild) linked ("issues")
 * to the issues its messages mention, lets the integration process those issues and the related
 * ones, and writes one log line naming those issues: the stand-in's plain form of attaching the
 * build to them. All of it runs as integrationUser.
 */
abstract class BuildsIntegrationService<DTO : BuildDTO, ADAPTER : BuildProcessingAdapter> {
    companion object : KLogging()

    abstract val integrationUser: XdUser

    abstract val vcsCommonService: VcsCommonService

    /**
     * Processes the issues the query finds ("#<issue id>" for each mentioned issue).
     */
    abstract fun startProcessingIssues(adapter: ADAPTER, dto: DTO, query: String)

    abstract fun startProcessingRelatedIssues(adapter: ADAPTER, dto: DTO)

    open fun postProcessBuild(build: XdBuild, adapter: ADAPTER, dto: DTO) {}

    fun apply(build: DTO, adapter: ADAPTER) {
        transactional {
            runAs(integrationUser, true) {
                val xdBuild = XdBuild.new()
                postProcessBuild(xdBuild, adapter, build)
                val issues = mentionedIssues(build.messages)
                issues.forEach { xdBuild.entity.addLink("issues", it.entity) }
                if (issues.isNotEmpty()) {
                    startProcessingIssues(adapter, build, issues.joinToString(" ") { "#${it.idReadable}" })
                }
                startProcessingRelatedIssues(adapter, build)
                logger.info {
                    "Build ${xdBuild.buildTypeId} #${xdBuild.buildId} (${build.status}) stored, attached to issues " +
                        "[${issues.joinToString(", ") { it.idReadable }}]"
                }
            }
        }
    }
}
