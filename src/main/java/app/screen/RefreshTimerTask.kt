package app.screen

import com.soltavan.klaserlevel.R
import java.util.TimerTask

/**
 * Each tick redraws the top view on the UI thread, so sensor changes show.
 */
class RefreshTimerTask(private val activity: ScreenActivity) : TimerTask() {
    override fun run() {
        activity.runOnUiThread { activity.handleMenuItem(R.id.cmd_invalidate) }
    }
}
