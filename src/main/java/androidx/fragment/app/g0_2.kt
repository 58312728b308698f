package androidx.fragment.app

import app.screen.ScreenActivity
import com.soltavan.klaserlevel.R

/**
 * The system Back key handler: Back acts as the page's back button.
 */
class g0_2(private val activity: ScreenActivity) {
    fun handleOnBackPressed() {
        activity.handleMenuItem(R.id.btn_back)
    }
}
