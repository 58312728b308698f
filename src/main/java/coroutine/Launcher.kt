package coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object Launcher {
    /**
     * Launches task in scope. start is a CoroutineStart ordinal; defaults is the caller's mask of
     * arguments left at their defaults (bit 2: start), as a compiled default call passes it.
     */
    @JvmStatic
    fun launch(scope: CoroutineScope, start: Int, task: suspend CoroutineScope.() -> Unit, defaults: Int): Job =
        scope.launch(start = if (defaults and 2 != 0) CoroutineStart.DEFAULT else CoroutineStart.entries[start], block = task)
}
