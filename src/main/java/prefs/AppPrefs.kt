package prefs

import app.LevelApplication

object AppPrefs {
    /** The running application; null before its onCreate. */
    @JvmStatic
    fun getSettings(): LevelApplication = LevelApplication.instance!!

    @JvmStatic
    fun get(): LevelApplication = getSettings()
}
