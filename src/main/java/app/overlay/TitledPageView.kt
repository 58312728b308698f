package app.overlay

import android.content.Context
import android.view.MotionEvent

/**
 * A page with a title bar over the pages below it. It takes every touch that its rows leave, so
 * none reaches the page underneath.
 */
abstract class TitledPageView(context: Context) : BaseOverlayView(context) {
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }
}
