package i5

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * A node of a circular doubly linked list with lock-free removal. A node is removed first by
 * swapping its next pointer for an o_2 marker of the node after it; f() on that node then links the
 * live node before the removed ones straight to it.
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
    var removedRef: o_2? = null

    /** The next pointer: the next node, or an o_2 once this node is removed. */
    fun h(): Any = next

    val isRemoved: Boolean
        get() = next is o_2

    /** Adds node at the end of the list that this node heads. */
    fun addLast(node: LockFreeLinkedListNode) {
        while (true) {
            val last = prev
            val lastNext = last.next
            if (lastNext is o_2) {
                f()
            } else if (lastNext !== this) {
                // Another add linked a node after last and has not yet moved prev to it.
                P.compareAndSet(this, last, lastNext as LockFreeLinkedListNode)
            } else {
                node.prev = last
                node.next = this
                if (G.compareAndSet(last, this, node)) {
                    P.compareAndSet(this, last, node)
                    return
                }
            }
        }
    }

    /** Finishes unlinking the removed nodes before this one. */
    fun f() {
        while (true) {
            val removed = prev
            if (!removed.isRemoved) return
            var live = removed.prev
            while (live.isRemoved) live = live.prev
            val first = live.next
            if (first === this || (first is LockFreeLinkedListNode && first.isRemoved && G.compareAndSet(live, first, this))) {
                P.compareAndSet(this, removed, live)
            }
        }
    }

    companion object {
        /** Updates next. */
        @JvmField
        val G: AtomicReferenceFieldUpdater<LockFreeLinkedListNode, Any> =
            AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode::class.java, Any::class.java, "next")

        /** Updates removedRef, the cached removed marker that points at this node. */
        @JvmField
        val I: AtomicReferenceFieldUpdater<LockFreeLinkedListNode, o_2> =
            AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode::class.java, o_2::class.java, "removedRef")

        private val P: AtomicReferenceFieldUpdater<LockFreeLinkedListNode, LockFreeLinkedListNode> =
            AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode::class.java, LockFreeLinkedListNode::class.java, "prev")
    }
}

/** The removed marker: the next pointer of a removed node, holding the node after it. */
class o_2(@JvmField val ref: LockFreeLinkedListNode)
