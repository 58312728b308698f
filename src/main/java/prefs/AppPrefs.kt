package prefs

import android.content.Context
import app.LevelApplication

object AppPrefs {
    /** The running application; null before its onCreate. */
    @JvmStatic
    fun getSettings(): LevelApplication = LevelApplication.instance!!

    @JvmStatic
    fun get(): LevelApplication = getSettings()

    @JvmStatic
    fun getContext(): Context = getSettings()
}
