/*
 * Returns the LevelApplication from AppPrefs.getSettings; getInstance, app and get are three names
 * for the same lookup.
 */
package app.config

import app.LevelApplication
import prefs.AppPrefs

/**
 * The running application's state, LevelApplication.instance.
 */
object AppConfig {
    @JvmStatic
    fun getInstance(): LevelApplication = AppPrefs.getSettings()

    @JvmStatic
    fun app(): LevelApplication = getInstance()

    @JvmStatic
    fun get(): LevelApplication = getInstance()
}
