/*
 * Robolectric tests for the coroutine and pool support code: ObjectPool's order, capacity and
 * checks, the order of values from flagSequence, the asynchronous handler from HandlerFactory, and
 * how disposing a job node changes its JobSupport. Node is a minimal AbstractJobNode bound to a
 * job. nodes() walks a NodeList's next pointers to show which nodes are still linked.
 */
package app.coroutine

import android.os.Looper
import android.os.Message
import app.core.AbstractJobNode
import app.core.JobSupport
import app.core.NodeList
import handler.HandlerFactory
import lockfree.LockFreeLinkedListNode
import lockfree.Removed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pool.ObjectPool
import support.JobStates

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private class Node(job: JobSupport) : AbstractJobNode() {
        init {
            this.job = job
        }

        override fun onCancelled(cause: Throwable?) {}
    }

    /** The nodes linked after head, following next pointers; a removed node left linked fails the cast. */
    private fun nodes(head: NodeList): List<Any> {
        val out = ArrayList<Any>()
        var next = head.next
        while (next !== head) {
            out.add(next)
            next = (next as LockFreeLinkedListNode).next
        }
        return out
    }

    @Test
    fun objectPoolHandsOutLastInFirstAndRefusesWhenFull() {
        // Capacity 2, mode 0: the third release is refused, acquire returns items in reverse order
        // of release, then null once the pool is empty.
        val pool = ObjectPool<String>(2, 0)
        assertTrue(pool.release("a"))
        assertTrue(pool.release("b"))
        assertEquals(false, pool.release("c"))
        assertEquals("b", pool.acquire())
        assertEquals("a", pool.acquire())
        assertNull(pool.acquire())
    }

    @Test
    fun objectPoolChecksDoubleReleasesAndSizeOutsideMode0() {
        val checked = ObjectPool<Any>(1, 1)
        val item = Any()
        checked.release(item)
        try {
            checked.release(item)
            fail()
        } catch (e: IllegalStateException) {
        }
        // The single slot is already taken, so a new item is refused.
        assertEquals(false, checked.release(Any()))
        assertSame(item, checked.acquire())
        // Mode 0 takes the same instance twice.
        val plain = ObjectPool<Any>(2, 0)
        assertTrue(plain.release(item) && plain.release(item))
        try {
            // A capacity of zero is rejected at construction.
            ObjectPool<Any>(0, 0)
            fail()
        } catch (e: IllegalArgumentException) {
        }
    }

    @Test
    fun flagSequenceYieldsIndicesThenHighThenLowBits() {
        val holder = FlagHolder(listOf(7, 3), (1L shl 0) or (1L shl 63), 1L shl 2, 100)
        // Indices come first as given, then the first mask's set bits offset by the base (bit 0 to
        // 100, bit 63 to 163), then the second mask's bits offset by the base plus 64 (bit 2 to
        // 166).
        assertEquals(listOf(7, 3, 100, 163, 166), flagSequence(holder).toList())
        // Null indices and zero masks yield nothing.
        assertEquals(emptyList<Int>(), flagSequence(FlagHolder(null, 0L, 0L, 5)).toList())
    }

    @Test
    fun createAsyncHandlerPostsAsynchronousMessagesOnItsLooper() {
        val looper = Looper.getMainLooper()
        val handler = HandlerFactory.createAsyncHandler(looper)
        assertSame(looper, handler.looper)
        val message = Message.obtain(handler)
        // A handler created as asynchronous marks every message it enqueues as asynchronous.
        handler.sendMessage(message)
        assertTrue(message.isAsynchronous)
    }

    @Test
    fun disposingANodeThatIsTheJobsStateEmptiesIt() {
        val job = JobSupport()
        val node = Node(job)
        job.state = node
        // Another node's dispose leaves the state alone.
        Node(job).dispose()
        assertSame(node, job.state)
        // Disposing the node that is itself the job's state swaps that state for EMPTY_STATE.
        node.dispose()
        assertSame(JobStates.EMPTY_STATE, job.state)
    }

    @Test
    fun disposingANodeUnlinksItFromTheJobsListOnce() {
        val job = JobSupport()
        val list = NodeList()
        val nodes = List(3) { Node(job) }
        nodes.forEach { list.addLast(it) }
        job.state = list
        // Disposing the middle node unlinks it and leaves a Removed marker in its next pointer; a
        // second dispose changes nothing.
        nodes[1].dispose()
        assertEquals(listOf(nodes[0], nodes[2]), nodes(list))
        assertTrue(nodes[1].next is Removed)
        nodes[1].dispose()
        assertEquals(listOf(nodes[0], nodes[2]), nodes(list))
        nodes[2].dispose()
        nodes[0].dispose()
        assertEquals(emptyList<Any>(), nodes(list))
        // With every node disposed, the list is empty but is still the job's state, and addLast
        // still links a new node.
        val added = Node(job)
        list.addLast(added)
        assertEquals(listOf(added), nodes(list))
        assertSame(list, job.state)
    }
}
