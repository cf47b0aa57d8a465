/*
 * Keeps an optional OkHttp disk cache for Space VCS REST calls. After construction, init creates
 * it only when the system property is true. getCache hands it out, or null when there is none, and
 * destroy deletes it at shutdown. At runtime, a JMX operation can replace it with a fresh empty
 * cache or drop it, and the statistics attribute reports zeros while no cache exists.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

import java.io.File

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.jmx.ManagedResourceType

import mu.KLogging

import okhttp3.Cache

import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component

@Component("SpaceVcsClientCache")
@LocalScoped
@ManagedResource(description = "Control space vcs rest client cache")
@ManagedResourceType("Vcs")
class SpaceVcsClientCache {

    companion object : KLogging() {
        /**
         * Read once when the class loads. Boolean.getBoolean is true only for the value "true"
         * (case ignored), and setCacheEnabled never changes this flag.
         */
        val cacheEnabled: Boolean = java.lang.Boolean.getBoolean("jetbrains.youtrack.vcs.space.cache_enabled")
    }

    private var cache: Cache? = null

    fun getCache(): Cache? = cache

    @PostConstruct
    fun init() {
        if (cacheEnabled) {
            initCache()
        }
    }

    private fun initCache() {
        val domain = ConfigurationParameter.getParameter(ConfigurationParameter.DOMAIN.key[0], "local")
        // Uses one directory per domain under the temp dir, capped at 50 MiB (52,428,800 bytes).
        cache = Cache(File(System.getProperty("java.io.tmpdir"), "space_vcs_rest_$domain"), 50L * 1024L * 1024L)
    }

    @PreDestroy
    fun destroy() {
        cache?.delete()
    }

    @ManagedOperation
    fun setCacheEnabled(enabled: Boolean) {
        if (enabled) {
            // Deleting first clears the old files and entries, so re-enabling always starts from
            // an empty cache.
            cache?.delete()
            initCache()
        } else {
            cache?.delete()
            cache = null
        }
    }

    @ManagedAttribute(description = "Cache hits for space vcs rest")
    fun getCacheStatistics(): String = """
            hits:${cache?.hitCount() ?: 0}
            networkCount:${cache?.networkCount() ?: 0}
            requestCount:${cache?.requestCount() ?: 0}
            size:${cache?.size() ?: 0L}
        """.trimIndent()
}
