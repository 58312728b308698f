package com.soltavan.klaserlevel.app

import android.graphics.PointF
import app.GuideLine
import app.LevelApplication
import app.config.AppConfig

/**
 * The application named in the manifest.
 */
class App : LevelApplication() {
    companion object {
        /**
         * Puts the guide lines back to their first state: one horizontal line through the screen
         * centre.
         */
        @JvmStatic
        fun init() {
            val app = AppConfig.getInstance()
            app.guideLines.clear()
            app.guideLines.add(GuideLine(true, PointF(app.screenWidth / 2f, app.screenHeight / 2f)))
        }
    }
}
