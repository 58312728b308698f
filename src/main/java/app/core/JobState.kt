package app.core

import i5.LockFreeLinkedListNode
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import support.Launcher

/** Something that can be disposed of. */
interface s_2 {
    fun a()
}

/** A job's state while it is not complete. */
interface z_2 {
    /** Whether the job is active. */
    fun c(): Boolean

    /** The state's node list, or null when it has none. */
    fun d(): m0_2?
}

/** A job, whose state is EMPTY_STATE, a single node, or a state that holds a node list. */
class j0_2 {
    @Volatile
    @JvmField
    var state: Any? = Launcher.EMPTY_STATE

    fun u(): Any? = state

    companion object {
        @JvmField
        val G: AtomicReferenceFieldUpdater<j0_2, Any> =
            AtomicReferenceFieldUpdater.newUpdater(j0_2::class.java, Any::class.java, "state")
    }
}

/** A job's node list: the head of a list of nodes, and a state of its own. */
class m0_2 : LockFreeLinkedListNode(), z_2 {
    override fun c(): Boolean = true

    override fun d(): m0_2 = this
}
