package callback

import app.overlay.BaseOverlayView
import com.soltavan.klaserlevel.R
import com.soltavan.klaserlevel.activity.MainActivity

/**
 * Receives the answer to the permission request sent with requestCode: granted removes the
 * permission page; refused closes the activity when the page asks for that.
 */
class PermissionResultCallback(val requestCode: Int, private val activity: MainActivity) {
    fun onActivityResult(granted: Boolean) {
        val page = activity.rootLayout.findViewById<BaseOverlayView>(R.id.view_permission) ?: return
        if (granted) {
            if (activity.getTopView() === page) activity.removeTopView() else activity.rootLayout.removeView(page)
        } else if (page.finishWhenDenied) {
            activity.finish()
        }
    }
}
