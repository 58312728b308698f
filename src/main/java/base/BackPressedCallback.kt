package base

import app.screen.ScreenActivity
import com.soltavan.klaserlevel.R

/**
 * The system Back key handler: Back acts as the page's back button.
 */
class BackPressedCallback(private val activity: ScreenActivity) {
    fun handleOnBackPressed() {
        activity.handleMenuItem(R.id.btn_back)
    }
}
