// Stands in for the tracker platform's older transaction entry point; the same as core.transactional.
package jetbrains.youtrack.core.legacy

fun <T> transactional(block: () -> T): T = jetbrains.youtrack.core.transactional(block)
