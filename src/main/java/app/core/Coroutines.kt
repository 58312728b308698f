package app.core

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

object Coroutines {
    /** Where slow work such as saving a capture runs. */
    @JvmField
    val background: CoroutineContext = Dispatchers.IO
}

/** A root Job, the child of parent when one is given. */
@Suppress("FunctionName")
fun RootJob(parent: Job?): CompletableJob = Job(parent)
