package prefs

import android.content.Context
import app.LevelApplication
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job

object AppPrefs {
    /** The key of a coroutine context's Job. */
    @JvmField
    val KEY: CoroutineContext.Key<Job> = Job

    /** The running application; null before its onCreate. */
    @JvmStatic
    fun getSettings(): LevelApplication = LevelApplication.X!!

    @JvmStatic
    fun get(): LevelApplication = getSettings()

    @JvmStatic
    fun getContext(): Context = getSettings()
}
