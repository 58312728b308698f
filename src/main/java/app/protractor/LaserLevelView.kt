/*
 * Draws adjustable red guide lines over a camera preview and lets the user drag them. The lines
 * live in AppConfig's shared guideLines list. Each draw derives every line's angle from the base
 * rotation, calibration angle and orientation. It then writes long start and end points back into
 * each line. The touch handler uses those stored points to find the line under the finger and
 * moves that line's center. While isPrefEnabled is true, a tip card is drawn over everything, and
 * the first touch only dismisses it. updateControls lays out two columns of buttons at the top
 * corners.
 */
package app.protractor

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.text.Layout
import android.view.MotionEvent
import android.view.View
import app.core.MathUtil
import app.overlay.BaseOverlayView
import app.overlay.CameraXView
import com.soltavan.klaserlevel.R
import app.widget.ActionButton
import plusbutton.PlusButtonView
import app.config.AppConfig
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

@SuppressLint("ViewConstructor")
class LaserLevelView(context: Context) : BaseOverlayView(context, null, 0) {
    var cameraXView: CameraXView = CameraXView(context)

    var innerView: View = View(context)
    var backBtn: ActionButton
    var calibBtn: ActionButton
    var resetBtn: ActionButton
    var captureBtn: ActionButton
    var addHBtn: PlusButtonView
    var addVBtn: PlusButtonView
    var btnW = getDimensionPx(R.dimen.width_button_title).toInt()

    /**
     * hitIdx is the index into guideLines of the line being dragged, or -1 when no line is being
     * dragged.
     */
    var downPt: PointF? = null
    var hitIdx = -1
    var oldCenter = PointF()
    var linePaint = Paint().apply { isAntiAlias = true }

    init {
        id = R.id.view_laser_level
        setWillNotDraw(false)
        statusBarLightColor = false
        navigationBarLightColor = false

        addView(cameraXView)
        addView(innerView)

        backBtn = ActionButton(context, R.id.btn_back, R.drawable.ic_btn_title_back_dark, R.drawable.selector_background_button, dpToPx(3))
        calibBtn = ActionButton(context, R.id.btn_calib, R.drawable.ic_btn_raser_calib, R.drawable.selector_background_button, dpToPx(3))
        resetBtn = ActionButton(context, R.id.btn_reset, R.drawable.ic_reset, R.drawable.selector_background_button, dpToPx(3))
        captureBtn = ActionButton(context, R.id.btn_capture, R.drawable.ic_btn_camera, R.drawable.selector_background_button, dpToPx(3))
        addHBtn = PlusButtonView(context, R.id.btn_add_h, dpToPx(3))
        addVBtn = PlusButtonView(context, R.id.btn_add_v, dpToPx(3))
        addView(backBtn)
        addView(calibBtn)
        addView(resetBtn)
        addView(captureBtn)
        addView(addHBtn)
        addView(addVBtn)
        backBtn.setRotate(true)
        calibBtn.setRotate(true)
        resetBtn.setRotate(true)
        captureBtn.setRotate(true)
        addHBtn.setRotate(true)
        addVBtn.setRotate(true)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // draw laser line
        for (g in AppConfig.get().guideLines) {
            val x = g.center.x
            val y = g.center.y

            // The angle is in degrees. For example, base 0, calibration 0 and orientation 1 give
            // 90 for a horizontal guide. Then cos is 0 and sin is 1, so the line runs straight
            // down the screen through its center.
            var angle = -AppConfig.get().baseRotation() + AppConfig.get().calibAngle + AppConfig.get().orientation * 90
            angle += if (g.horizontal) 0 else 90
            val angleArc = MathUtil.toRadians(angle)
            // Each end sits 10000 px from the center, so the line runs past the edges of any
            // screen smaller than that.
            val l = 10000f

            val x1 = cos(angleArc).toFloat() * l + x
            val y1 = sin(angleArc).toFloat() * l + y
            val x2 = x - cos(angleArc).toFloat() * l
            val y2 = y - sin(angleArc).toFloat() * l
            // Kotlin indexing syntax: this is PointF.set(x1, y1).
            g.end[x1] = y1
            g.start[x2] = y2

            linePaint.color = getColorRes(R.color.line_laser_red)
            setStrokeStyle(linePaint, dpToPx(2))
            drawLine(this.canvas, x1.toInt(), y1.toInt(), x2.toInt(), y2.toInt(), linePaint)
        }

        // draw tooltip if necessary
        if (isPrefEnabled) {
            // The card covers 80% of the width and 60% of the height. On a 1000×2000 screen rt is
            // 100,400 to 900,1600. The message fills its top 30% (down to 760), the picture 30–70%
            // inside margins, and the OK label the bottom 10%.
            val rt = toRect(
                0.1f * AppConfig.get().screenWidth,
                0.2f * AppConfig.get().screenHeight,
                0.9f * AppConfig.get().screenWidth,
                0.8f * AppConfig.get().screenHeight
            )
            val rmsg = toRect(
                rt.left + margin,
                rt.top + margin,
                rt.right - margin,
                rt.top + rt.height() * 0.3f
            )
            val rimg = toRect(
                rt.left + margin,
                rt.top + rt.height() * 0.3f + margin,
                rt.right - margin,
                rt.top + rt.height() * 0.7f - margin
            )
            paint.color = getColorRes(R.color.tip_background)
            setFillStyle(paint)
            this.canvas.drawRoundRect(RectF(rt), dpToPx(5), dpToPx(5), paint)
            drawMultilineText(
                this.canvas, getStringSafe(R.string.tip_laser_level_view),
                RectF(rmsg), Layout.Alignment.ALIGN_CENTER
            )
            setStrokeStyle(paint, dpToPx(2))
            paint.color = Color.RED
            // The picture shows a red horizontal line with a touch icon centered on it, an up
            // arrow one icon height above it and a down arrow one below it.
            drawLine(
                this.canvas,
                rimg.left,
                rimg.centerY(),
                rimg.right,
                rimg.centerY(),
                paint
            )
            val iconSize = dpToPx(30)
            val iconRect = toRect(
                rimg.centerX() - iconSize / 2f,
                rimg.centerY() - iconSize / 2f,
                rimg.centerX() + iconSize / 2f,
                rimg.centerY() + iconSize / 2f
            )
            drawCenteredBitmap(this.canvas, R.drawable.ic_touch_app, iconRect)
            iconRect.offset(0, -iconSize.toInt())
            drawCenteredBitmap(this.canvas, R.drawable.ic_arrow_upward, iconRect)
            // offset moves the same rect, so a shift of twice the icon size is needed to go from
            // above the center to below it.
            iconRect.offset(0, iconSize.toInt() * 2)
            drawCenteredBitmap(this.canvas, R.drawable.ic_arrow_downward, iconRect)
            val rbottom = toRect(
                rt.left + margin,
                rt.top + rt.height() * 0.9f + margin,
                rt.right - margin,
                rt.bottom - margin
            )
            textPaint.color = getColorRes(R.color.text_rate)
            drawCenteredText(this.canvas, getStringSafe(R.string.ok), rbottom)
        }
    }

    override fun onHide() {
        cameraXView.unbindCamera()
    }

    override fun onShow() {
        cameraXView.bindCamera(context as Activity)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While the tip is showing, any touch calls resetShownFlag and redraws. The touch is then
        // consumed without starting a drag.
        if (isPrefEnabled) {
            resetShownFlag()
            invalidate()
            return true
        }

        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // start drag
                hitIdx = -1
                for ((i, g) in AppConfig.get().guideLines.withIndex()) {
                    // A guide is measured by horizontal distance when its horizontal flag differs
                    // from whether the orientation is 0 or 2. In orientation 0, a horizontal guide
                    // is measured as |y − line's y at the touch x|. In orientation 1, it is
                    // measured as |x − line's x at the touch y|.
                    var verticalMode =
                            (AppConfig.get().orientation == 0
                                    || AppConfig.get().orientation == 2
                                    )
                    verticalMode = g.horizontal != verticalMode
                    val ret: Float
                    if (verticalMode)
                        // Interpolating between end and start gives the line's coordinate at the
                        // touch. If both endpoints share the divisor coordinate, the float
                        // division yields infinity or NaN, the check below is false and that line
                        // is skipped.
                        ret = abs(x - ((y - g.end.y) / (g.start.y - g.end.y) * (g.start.x - g.end.x) + g.end.x))
                    else
                        ret = abs(y - ((x - g.end.x) / (g.start.x - g.end.x) * (g.start.y - g.end.y) + g.end.y))
                    MathUtil.debug("diff = $ret")
                    // The first guide within 20dp wins, and later guides are not tested.
                    if (ret < dpToPx(20)) {
                        hitIdx = i
                        break
                    }
                }
                if (hitIdx != -1) {
                    oldCenter = AppConfig.get().guideLines[hitIdx].center
                    downPt = PointF(event.x, event.y)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (hitIdx != -1) {
                    val ls = AppConfig.get().guideLines
                    val l = ls[hitIdx]
                    // The center jumps to the finger instead of moving by the drag delta, so the
                    // line passes through the touch point once draw recomputes its ends.
                    l.center = PointF(event.x, event.y)
                    postInvalidate()
                }
            }
            MotionEvent.ACTION_UP -> {
                // end drag
                hitIdx = -1
            }
        }
        return true
    }

    override fun updateControls() {
        setViewBounds(
            innerView, 0, 0,
            AppConfig.get().screenWidth, AppConfig.get().screenHeight)

        // Back and calibration stack down the left edge. Reset, add-horizontal, add-vertical and
        // capture stack down the right edge. Both columns start a margin below topMargin and step
        // by margin + btnW.
        var y = AppConfig.get().topMargin + margin
        var x = margin
        setViewBounds(backBtn, x, y, x + btnW, y + btnW)
        y += margin + btnW
        setViewBounds(calibBtn, x, y, x + btnW, y + btnW)
        // top-right
        y = AppConfig.get().topMargin + margin
        x = width - margin - btnW
        setViewBounds(resetBtn, x, y, x + btnW, y + btnW)
        y += margin + btnW
        setViewBounds(addHBtn, x, y, x + btnW, y + btnW)
        y += margin + btnW
        setViewBounds(addVBtn, x, y, x + btnW, y + btnW)
        y += margin + btnW
        setViewBounds(captureBtn, x, y, x + btnW, y + btnW)
        for (i in 0 until childCount) getChildAt(i).postInvalidate()
        postInvalidate()
    }
}
