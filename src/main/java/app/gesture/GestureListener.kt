package app.gesture

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Follows the gestures on view from their first touch.
 */
class GestureListener(val mode: Int, val view: View) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent): Boolean = true
}
