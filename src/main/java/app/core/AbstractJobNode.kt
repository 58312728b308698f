/*
 * Provides the base for nodes that register on a JobSupport and can later detach themselves
 * through dispose. dispose reads the job's state and takes one of two paths. If the state is this
 * node, it swaps the state for EMPTY_STATE. If the state is another Incomplete holding a list, it
 * marks this node removed by swapping its next for a Removed wrapper of the successor. A lone node
 * reports itself active with no list, which is what lets it stand as a job state of its own.
 */
package app.core

import kotlinx.coroutines.DisposableHandle
import lockfree.LockFreeLinkedListNode
import lockfree.Removed
import support.JobStates
import y4.c_2
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

abstract class AbstractJobNode : LockFreeLinkedListNode(), DisposableHandle, Incomplete, c_2 {

    /**
     * Must be assigned before dispose or toString runs, or lateinit access throws.
     */
    lateinit var job: JobSupport

    /**
     * Detaches this node from its job: resets the job's state when this node is the state,
     * otherwise unlinks it from the state's node list.
     */
    @Suppress("UNCHECKED_CAST")
    final override fun dispose() {
        val currentJob = job
        // Repeats from a fresh read of the job's state whenever the swap to EMPTY_STATE loses a
        // race.
        while (true) {
            val state = currentJob.state
            if (state !is AbstractJobNode) {
                // Any other state, such as one without a list, leaves nothing to unlink, so
                // dispose returns.
                if (state is Incomplete && state.list != null) {
                    while (true) {
                        val next = this.next
                        // A Removed as next means this node is already marked as removed.
                        if (next is Removed) {
                            return
                        }
                        if (next === this) {
                            return
                        }
                        val nextNode = next as LockFreeLinkedListNode
                        val removedRefUpdater = LockFreeLinkedListNode.REMOVED_REF_UPDATER as AtomicReferenceFieldUpdater<Any, Any?>
                        // Reuses the Removed wrapper cached on the successor, so removals before
                        // the same successor share one wrapper.
                        var removed = removedRefUpdater.get(nextNode) as Removed?
                        if (removed == null) {
                            removed = Removed(nextNode)
                            removedRefUpdater.lazySet(nextNode, removed)
                        }
                        val nextUpdater = LockFreeLinkedListNode.NEXT_UPDATER as AtomicReferenceFieldUpdater<Any, Any?>
                        var swapped: Boolean
                        while (true) {
                            // The swap is retried only while next still holds the value read. Once
                            // it has changed, the inner loop rereads it.
                            if (nextUpdater.compareAndSet(this, next, removed)) {
                                swapped = true
                                break
                            }
                            if (nextUpdater.get(this) !== next) {
                                swapped = false
                                break
                            }
                        }
                        if (swapped) {
                            // Only the thread whose swap succeeded calls finishRemove on the
                            // successor.
                            nextNode.finishRemove()
                            return
                        }
                    }
                }
                return
            }
            if (state !== this) {
                return
            }
            // This node is itself the job's state. A failed swap while the state is unchanged is
            // retried. A changed state sends control back to the outer loop.
            val emptyState = JobStates.EMPTY_STATE
            val stateUpdater = JobSupport.STATE_UPDATER as AtomicReferenceFieldUpdater<Any, Any?>
            var replaced = false
            do {
                if (stateUpdater.compareAndSet(currentJob, state, emptyState)) {
                    replaced = true
                    break
                }
            } while (stateUpdater.get(currentJob) === state)
            if (replaced) {
                return
            }
        }
    }

    final override val isActive: Boolean
        get() = true

    final override val list: NodeList?
        get() = null

    abstract fun onCancelled(cause: Throwable?)

    final override fun toString(): String = "${this::class.java.simpleName}@${MathUtil.hexHash(this)}[job@${MathUtil.hexHash(job)}]"

}
