package app

import android.graphics.PointF

/**
 * One laser guide through center. start and end are the drawn end points, kept for the hit test.
 */
class GuideLine(val horizontal: Boolean, var center: PointF) {
    val start = PointF()
    val end = PointF()
}
