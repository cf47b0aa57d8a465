// Stands in for the tracker platform's issue event listener: threads whose issue events are ignored.
package jetbrains.charisma.event

import org.springframework.stereotype.Component

interface IEventIssueListener {
    fun addIgnoreThread()
    fun removeIgnoreThread()
}

@Component
class EventIssueListener : IEventIssueListener {
    private val ignoredThreads: MutableSet<Thread> = java.util.Collections.synchronizedSet(HashSet())

    override fun addIgnoreThread() {
        ignoredThreads.add(Thread.currentThread())
    }

    override fun removeIgnoreThread() {
        ignoredThreads.remove(Thread.currentThread())
    }
}
