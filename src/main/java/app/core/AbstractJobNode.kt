package app.core

import app.core.j0_2
import app.core.m0_2
import app.core.s_2
import app.core.z_2
import i5.LockFreeLinkedListNode
import i5.o_2
import support.Launcher
import y4.c_2
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

abstract class AbstractJobNode : LockFreeLinkedListNode(), s_2, z_2, c_2 {

    lateinit var job: j0_2

    /**
     * Detaches this node from its job: resets the job's state when this node is the state,
     * otherwise unlinks it from the state's node list.
     */
    @Suppress("UNCHECKED_CAST")
    final override fun a() {
        val currentJob = job
        while (true) {
            val state = currentJob.u()
            if (state !is AbstractJobNode) {
                // A state that carries a list holds this node as one of its entries, so the node
                // is unlinked from that list.
                if (state is z_2 && state.d() != null) {
                    while (true) {
                        val next = h()
                        // An o_2 as next means this node is already marked as removed.
                        if (next is o_2) {
                            return
                        }
                        // A next that points back to this node ends the removal with nothing to
                        // do.
                        if (next === this) {
                            return
                        }
                        val nextNode = next as LockFreeLinkedListNode
                        val removedRefUpdater = LockFreeLinkedListNode.I as AtomicReferenceFieldUpdater<Any, Any?>
                        var removed = removedRefUpdater.get(nextNode) as o_2?
                        if (removed == null) {
                            // Creates the marker for next and caches it on that node when none
                            // exists yet.
                            removed = o_2(nextNode)
                            removedRefUpdater.lazySet(nextNode, removed)
                        }
                        val nextUpdater = LockFreeLinkedListNode.G as AtomicReferenceFieldUpdater<Any, Any?>
                        var swapped: Boolean
                        while (true) {
                            // Swapping next for the marker marks this node as removed. A failed
                            // swap retries only while next is unchanged; otherwise the outer loop
                            // re-reads next.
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
                            // Finishes the removal through the next node.
                            nextNode.f()
                            return
                        }
                    }
                }
                return
            }
            if (state !== this) {
                return
            }
            val emptyState = Launcher.EMPTY_STATE
            val stateUpdater = j0_2.G as AtomicReferenceFieldUpdater<Any, Any?>
            var replaced = false
            do {
                // This node alone is the state, so it is replaced with EMPTY_STATE. If the state
                // changes meanwhile, the outer loop reads it again.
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

    final override fun c(): Boolean = true

    final override fun d(): m0_2? = null

    abstract fun onCancelled(cause: Throwable?)

    /**
     * Throws if job has not been set yet, since it is lateinit.
     */
    final override fun toString(): String = "${this::class.java.simpleName}@${MathUtil.hexHash(this)}[job@${MathUtil.hexHash(job)}]"

}
