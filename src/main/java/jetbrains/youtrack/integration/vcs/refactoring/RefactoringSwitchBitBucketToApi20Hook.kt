/*
 * Moves enabled Bitbucket Cloud integrations from API 1.0 hooks to API 2.0 hooks. Because
 * requireTnx is false, each step opens its own transaction: one checks the service, one reads the
 * server URL, one lists processors and one handles each processor. If the service is disabled for
 * the first cloud server, the refactoring is only marked applied. Per processor, the old hook is
 * deleted with basic authentication and a new one is created through BitBucketService; a failure
 * at either step disables that processor instead of stopping the run.
 */
package jetbrains.youtrack.integration.vcs.refactoring

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.BitBucketService
import jetbrains.youtrack.integration.vcs.impl.buildWebTarget
import jetbrains.youtrack.integration.vcs.impl.getStandardHeaders
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketCloudServer
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.first
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import mu.KLogging
import org.apache.commons.codec.binary.Base64

open class RefactoringSwitchBitBucketToApi20Hook : XdRefactoring() {
    override fun requireTnx(): Boolean = false

    override fun apply() {
        if (!transactional {
                bitBucketService.isEnabled(XdBitBucketCloudServer.all().first())
            }) {
            transactional {
                markApplied()
            }
            return
        }
        val bitBucketUrl = transactional { XdBitBucketCloudServer.all().first().url }
        transactional {
            // Only processors with enabled set to true are migrated; the others stay untouched.
            XdBitBucketChangesProcessor.all().filter { it.enabled eq true }.toList()
        }.forEach { processor ->
            transactional {
                val wr = buildWebTarget(bitBucketUrl, null)
                logger.info("Removing hooks for enabled bitbucket integrations as it's target deprecated")
                // Any exception while deleting, including a missing hook id or a failed request,
                // sets enabled to false, which also skips the hook creation below.
                runCatching {
                    // The hook id is read raw from the entity and turned into text for the 1.0
                    // services endpoint of this repository path.
                    val wt = wr.path("api/1.0/repositories/${processor.path}/services/${processor.entity.getProperty("hookId").toString()}")
                    val basic = Base64.encodeBase64String("${processor.login}:${processor.password}".toByteArray())
                    val status = wt.getStandardHeaders().header("Authorization", "Basic $basic").delete()
                    logger.info("Successfully removed with status ${status.status}")
                }.getOrElse { _ ->
                    processor.enabled = false
                    logger.warn("Failed to remove hook for integration ${processor.project.name} from repository ${processor.path}")
                }
                // Only processors whose old hook was removed reach the creation step; if it fails,
                // that processor is disabled too.
                if (processor.enabled) {
                    runCatching {
                        logger.info("Creating hook for api 2.0")
                        bitBucketService.createHook(processor)
                    }.getOrElse { th ->
                        logger.error("Failed to create hook into refactoring", th)
                        processor.enabled = false
                    }
                }
            }
        }
        transactional {
            markApplied()
        }
    }

    /**
     * Looked up from the service locator on each access.
     */
    private val bitBucketService: BitBucketService
        get() = ServiceLocator.getBean("bitBucketService") as BitBucketService

    override val name = "jetbrains.youtrack.integration.github.refactoring.RefactoringSwitchBitBucketToApi20Hook"

    companion object : KLogging()
}
