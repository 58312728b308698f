package task

import app.screen.ScreenActivity

/**
 * Runs the activity's command for a clicked view's id; tag is the view's tag.
 */
class ClickTask(private val activity: ScreenActivity, private val id: Int, val tag: Any?, val source: Int) : Runnable {
    override fun run() {
        activity.handleMenuItem(id)
    }
}
