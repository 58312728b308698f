package app.screen

/**
 * Shows the rate dialog.
 */
class RateRunnable(private val activity: ScreenActivity, val source: Int) : Runnable {
    override fun run() {
        activity.showRateDialog()
    }
}
