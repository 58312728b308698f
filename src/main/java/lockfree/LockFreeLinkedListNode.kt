package lockfree

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * A node of a circular doubly linked list with lock-free removal. A node is removed first by
 * swapping its next pointer for a Removed marker of the node after it; finishRemove() on that node
 * then links the live node before the removed ones straight to it.
 */
open class LockFreeLinkedListNode {
    @Volatile
    @JvmField
    var next: Any = this

    @Volatile
    @JvmField
    var prev: LockFreeLinkedListNode = this

    @Volatile
    @JvmField
    var removedRef: Removed? = null

    val isRemoved: Boolean
        get() = next is Removed

    /** Adds node at the end of the list that this node heads. */
    fun addLast(node: LockFreeLinkedListNode) {
        while (true) {
            val last = prev
            val lastNext = last.next
            if (lastNext is Removed) {
                finishRemove()
            } else if (lastNext !== this) {
                // Another add linked a node after last and has not yet moved prev to it.
                PREV_UPDATER.compareAndSet(this, last, lastNext as LockFreeLinkedListNode)
            } else {
                node.prev = last
                node.next = this
                if (NEXT_UPDATER.compareAndSet(last, this, node)) {
                    PREV_UPDATER.compareAndSet(this, last, node)
                    return
                }
            }
        }
    }

    /** Finishes unlinking the removed nodes before this one. */
    fun finishRemove() {
        while (true) {
            val removed = prev
            if (!removed.isRemoved) return
            var live = removed.prev
            while (live.isRemoved) live = live.prev
            val first = live.next
            if (first === this || (first is LockFreeLinkedListNode && first.isRemoved && NEXT_UPDATER.compareAndSet(live, first, this))) {
                PREV_UPDATER.compareAndSet(this, removed, live)
            }
        }
    }

    companion object {
        /** Updates next. */
        @JvmField
        val NEXT_UPDATER: AtomicReferenceFieldUpdater<LockFreeLinkedListNode, Any> =
            AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode::class.java, Any::class.java, "next")

        /** Updates removedRef, the cached removed marker that points at this node. */
        @JvmField
        val REMOVED_REF_UPDATER: AtomicReferenceFieldUpdater<LockFreeLinkedListNode, Removed> =
            AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode::class.java, Removed::class.java, "removedRef")

        private val PREV_UPDATER: AtomicReferenceFieldUpdater<LockFreeLinkedListNode, LockFreeLinkedListNode> =
            AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode::class.java, LockFreeLinkedListNode::class.java, "prev")
    }
}

/** The removed marker: the next pointer of a removed node, holding the node after it. */
class Removed(@JvmField val ref: LockFreeLinkedListNode)
