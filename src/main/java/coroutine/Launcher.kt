package coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object Launcher {
    /**
     * Launches task in scope, started as the CoroutineStart with ordinal start. mask is the caller's
     * mask of arguments left at their defaults, as a compiled default call passes it.
     */
    @JvmStatic
    fun launch(scope: CoroutineScope, start: Int, task: suspend CoroutineScope.() -> Unit, mask: Int): Job =
        scope.launch(start = CoroutineStart.entries[start], block = task)
}
