/*
 * Merges duplicate GitLab and Bitbucket changes processors that share the same path, project and
 * server. One transaction groups every processor of both types by that triple. Each group of two
 * or more is then merged while the issue event listener ignores the current thread. A last
 * transaction marks the refactoring applied. A merge keeps the processor with the newest change,
 * moves the other processors' changes onto it, and deletes those others.
 */
package jetbrains.youtrack.integration.vcs.refactoring

import jetbrains.charisma.event.IEventIssueListener
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.sortedBy
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Autowired

open class RefactoringMergeSameGitlabChangesProcessors() : XdRefactoring() {

    @Autowired
    lateinit var eventIssueListener: IEventIssueListener

    override val name: String = "jetbrains.youtrack.integration.github.refactoring.RefactoringMergeSameGitlabChangesProcessors"

    /**
     * Returning false matches apply, which wraps each stage in its own transactional block.
     */
    override fun requireTnx() = false

    override fun apply() {
        // GitLab and Bitbucket processors share this one map, so two processors of different types
        // with the same triple end up in one group.
        val clusters = hashMapOf<Triple<String, XdProject, XdVcsServer>, ArrayList<XdVcsHostingChangesProcessor>>()
        transactional {
            XdGitLabChangesProcessor.all().asSequence().forEach { p ->
                if (clusters[p.getIndex()] != null) {
                    logger.info("Found duplicates in GITLAB vcsChangesProcessor ${p.getIndex()}")
                    clusters[p.getIndex()]?.add(p)
                } else {
                    clusters[p.getIndex()] = arrayListOf(p)
                }
            }
            XdBitBucketChangesProcessor.all().asSequence().forEach { p ->
                if (clusters[p.getIndex()] != null) {
                    logger.info("Found duplicates in BitBucket vcsChangesProcessor ${p.getIndex()}")
                    clusters[p.getIndex()]?.add(p)
                } else {
                    clusters[p.getIndex()] = arrayListOf(p)
                }
            }
        }
        // Removing the ignore-thread mark in finally means an exception during merging does not
        // leave this thread ignored by the listener.
        try {
            eventIssueListener.addIgnoreThread()
            clusters.values
                .filter {
                    it.size > 1
                }
                .forEach {
                    mergeCluster(it)
                }
        } finally {
            eventIssueListener.removeIgnoreThread()
        }
        transactional {
            markApplied()
        }
    }

    /**
     * path!! throws if a processor has no path, which aborts the grouping transaction.
     */
    fun XdGitLabChangesProcessor.getIndex(): Triple<String, XdProject, XdVcsServer> = Triple(path!!, project, server)
    fun XdBitBucketChangesProcessor.getIndex(): Triple<String, XdProject, XdVcsServer> = Triple(path!!, project, server)

    // Keeps the processor with the most recent change, moves the changes of the others to it and deletes them
    private fun mergeCluster(list: MutableList<XdVcsHostingChangesProcessor>) {
        // A processor with no main changes is ranked by a DateTime built from its local entity id
        // as epoch milliseconds. For example, a local id of 42 gives an instant 42 ms after the
        // epoch, which ranks below any processor whose newest change is later than that.
        val lastUpdatedProcessor = transactional {
            list.maxBy { processor: XdVcsHostingChangesProcessor ->
                XdVcsChange.filterByMainProcessor(processor)
                    .sortedBy(XdVcsChange::date, false)
                    .firstOrNull()?.date ?: DateTime(processor.entityId.localId)
            }!!
        }

        // After the kept processor is removed, the list holds only the processors whose changes
        // are moved and which are then deleted.
        list.remove(lastUpdatedProcessor)
        list.forEach { processor ->
            transactional {
                XdVcsChange.filterByMainProcessor(processor).processInBatches("Merging same vcs changesProcessors of type ${lastUpdatedProcessor.entity.type}") { change ->
                    change.processors.remove(change.processor)
                    change.processor = lastUpdatedProcessor
                    change.processors.add(lastUpdatedProcessor)
                }
            }
        }

        // Deletion runs only after every change has been moved, in a separate transaction.
        transactional {
            list.forEach { item ->
                item.delete()
            }
        }
    }
}
