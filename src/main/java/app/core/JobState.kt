package app.core

import lockfree.LockFreeLinkedListNode
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import support.JobStates

/** A job's state while it is not complete. */
interface Incomplete {
    /** Whether the job is active. */
    val isActive: Boolean

    /** The state's node list, or null when it has none. */
    val list: NodeList?
}

/** A job, whose state is EMPTY_STATE, a single node, or a state that holds a node list. */
class JobSupport {
    @Volatile
    @JvmField
    var state: Any? = JobStates.EMPTY_STATE

    companion object {
        @JvmField
        val STATE_UPDATER: AtomicReferenceFieldUpdater<JobSupport, Any> =
            AtomicReferenceFieldUpdater.newUpdater(JobSupport::class.java, Any::class.java, "state")
    }
}

/** A job's node list: the head of a list of nodes, and a state of its own. */
class NodeList : LockFreeLinkedListNode(), Incomplete {
    override val isActive: Boolean
        get() = true

    override val list: NodeList
        get() = this
}
