// Stands in for the tracker platform's usage statistics: server events counted per provider.
package jetbrains.youtrack.api.statistics

import mu.KLogging
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * A bean whose events are counted under its name (toString).
 */
interface StatisticsProvider

class StatisticsService {
    private val counts = ConcurrentHashMap<String, AtomicLong>()

    fun logServerEvent(provider: StatisticsProvider) {
        val name = provider.toString()
        val count = counts.getOrPut(name) { AtomicLong() }.incrementAndGet()
        logger.debug { "server event of $name: $count" }
    }

    companion object : KLogging()
}

val statisticsService = StatisticsService()
