/*
 * Shows a camera preview with a protractor dial drawn over it, and lets the user set an angle by
 * dragging. Touch moves turn the finger's direction from the dial centre into degree, offset by
 * the device angle and orientation from AppConfig. draw then subtracts those offsets, adds
 * lineAngle, and paints a red ray plus the folded displayDegree text. The dial is rotated by
 * lineAngle and the same device terms. updateControls places the three buttons, and onShow and
 * onHide bind and release the camera. While isPrefEnabled is set, a tip card is drawn on top, and
 * each touch only calls resetShownFlag and redraws instead of moving the angle.
 */
package app.protractor

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.text.Layout
import android.view.MotionEvent
import android.view.View
import app.config.AppConfig
import app.core.MathUtil
import app.overlay.BaseOverlayView
import app.overlay.CameraXView
import app.widget.ActionButton
import com.soltavan.klaserlevel.R
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin

class ProtractorView(context: Context) : BaseOverlayView(context, null, 0) {

    var cameraXView: CameraXView = CameraXView(context)
    var innerView = View(context)
    var captureBtn: ActionButton = ActionButton(context, R.id.btn_capture, R.drawable.ic_btn_camera, R.drawable.selector_background_button, dpToPx(3), 192)
    var backBtn: ActionButton = ActionButton(context, R.id.btn_back, R.drawable.ic_btn_title_back_dark, R.drawable.selector_background_button, dpToPx(3), 192)
    var calibBtn: ActionButton = ActionButton(context, R.id.btn_calib, R.drawable.ic_btn_raser_calib, R.drawable.selector_background_button, dpToPx(3), 192)
    /**
     * Side length in pixels of each square button, used by updateControls.
     */
    var btnW = dimensionPx(R.dimen.width_button_title).toInt()

    /**
     * Stored angle in degrees, including the device offsets added in onTouchEvent; 270 makes
     * displayDegree start at 90.
     */
    var degree = 270f
    /**
     * Square dial bounds, recomputed on every draw; onTouchEvent takes its centre from the last
     * drawn value.
     */
    var protractorRc = Rect()

    init {
        id = R.id.view_weight_protractor
        setWillNotDraw(false)
        stackable = true
        statusBarLightColor = false
        navigationBarLightColor = false
        addView(cameraXView)
        addView(innerView)
        addView(backBtn)
        addView(captureBtn)
        addView(calibBtn)
        backBtn.setRotate(true)
        captureBtn.setRotate(true)
        calibBtn.setRotate(true)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // The radius is 45% of the view width, so the dial spans 90% of the width and leaves 5% on
        // each side.
        val r = rect.width() * 0.45f
        protractorRc = rect(rect.centerX() - r, rect.centerY() - r, rect.centerX() + r, rect.centerY() + r)
        textPaint.textSize = dimensionPx(R.dimen.textsize_small)
        // The dial is drawn twice, first as a 4 dp white pass and then as a 2 dp black pass over
        // it, which leaves a white outline around every black line and label.
        applyStroke(paint, dpToPx(4))
        paint.color = Color.WHITE
        applyStroke(textPaint, dpToPx(4))
        textPaint.color = Color.WHITE
        drawDial()
        applyStroke(paint, dpToPx(2))
        paint.color = Color.BLACK
        applyFill(textPaint)
        textPaint.color = Color.BLACK
        drawDial()

        val cx = protractorRc.centerX()
        val cy = protractorRc.centerY()

        // Undoes the device offsets added in onTouchEvent and adds lineAngle, so the ray lies at
        // the touch direction plus lineAngle.
        val a = degree + AppConfig.getInstance().lineAngle - AppConfig.getInstance().orientation * 90 - AppConfig.getInstance().deviceAngle()

        MathUtil.log("lineAngle = ${AppConfig.getInstance().lineAngle}, ${AppConfig.getInstance().orientation * 90}, ${a}")
        val x2 = cx + cos(MathUtil.toRadians(a)).toFloat() * r
        val y2 = cy + sin(MathUtil.toRadians(a)).toFloat() * r
        paint.color = Color.RED
        drawLine(canvas, cx, cy, x2, y2, paint)
        paint.color = Color.BLACK
        applyStroke(paint, dpToPx(2))
        var outlinerLen = dpToPx(20)
        // A 20 dp square centred on the dial centre; the reading is centred in it while the canvas
        // is turned by minus orientation times 90 around that point.
        val textRc = rect((cx - outlinerLen / 2f), (cy - outlinerLen / 2f), (cx + outlinerLen / 2f), (cy + outlinerLen / 2f))
        val text = String.format("%.1f°", displayDegree)
        canvas.save()
        canvas.rotate(-AppConfig.getInstance().orientation * 90f, textRc.centerX().toFloat(), textRc.centerY().toFloat())
        drawOutlinedText(canvas, text, textRc, dimensionPx(R.dimen.textsize_large))
        canvas.restore()

        if (isPrefEnabled) {
            // The tip card covers the middle 80% of the screen width and 60% of its height; text
            // fills its top 30%, the demo arrow 30% to 70%, and the OK label the last 10%.
            val stageRc = rect(AppConfig.getInstance().screenWidth * 0.1f, AppConfig.getInstance().screenHeight * 0.2f, AppConfig.getInstance().screenWidth * 0.9f, AppConfig.getInstance().screenHeight * 0.8f);
            val textRc = rect(stageRc.left + margin, stageRc.top + margin, stageRc.right - margin, stageRc.top + stageRc.height() * 0.3f)
            val uiRectArrow = rect(stageRc.left + margin, stageRc.top + stageRc.height() * 0.3f + margin, stageRc.right - margin, stageRc.top + stageRc.height() * 0.7f - margin)

            paint.setColor(colorRes(R.color.tip_background))
            applyFill(paint)
            this.canvas.drawRoundRect(RectF(stageRc), dpToPx(5), dpToPx(5), paint);
            drawMultilineText(this.canvas, stringSafe(R.string.tip_laser_level_view), RectF(textRc), Layout.Alignment.ALIGN_CENTER);

            applyStroke(paint, dpToPx(2));
            paint.setColor(Color.RED);
            drawLine(this.canvas, uiRectArrow.left, uiRectArrow.centerY(), uiRectArrow.right, uiRectArrow.centerY(), paint);

            val btnLen = dpToPx(30)
            val iconRC = rect(uiRectArrow.centerX() - btnLen / 2f, uiRectArrow.centerY() - btnLen / 2f, uiRectArrow.centerX() + btnLen / 2f, uiRectArrow.centerY() + btnLen / 2f);
            drawCenteredBitmap(this.canvas, R.drawable.ic_touch_app, iconRC);
            // The same rectangle is reused: moved up one icon size for the up arrow, then down two
            // sizes so it sits below the touch icon.
            iconRC.offset(0, -btnLen.toInt())
            drawCenteredBitmap(this.canvas, R.drawable.ic_arrow_upward, iconRC);
            iconRC.offset(0, btnLen.toInt() * 2)
            drawCenteredBitmap(this.canvas, R.drawable.ic_arrow_downward, iconRC);

            val uiRectOK = rect(stageRc.left + margin, stageRc.top + stageRc.height() * 0.9f + margin, stageRc.right - margin, stageRc.bottom - margin);
            textPaint.color = colorRes(R.color.text_rate)
            drawCenteredText(this.canvas, stringSafe(R.string.ok), uiRectOK)
        }
    }

    /**
     * Folds the stored degree into a reading from 0 to 90. For example, 135 becomes 90 minus (135
     * - 90), which is 45; 200 becomes 20; and 300 becomes 90 minus 30, which is 60. A negative
     * value is made positive, and a value of 360 or more loses 360.
     */
    val displayDegree: Float
        get() {
            var ret = degree
            if (ret < 0) {
                ret = -ret
            } else if (ret < 90) {
                ret = ret
            } else if (ret < 180) {
                ret = ret - 90
                ret = 90f - Math.abs(ret)
            } else if (ret < 270) {
                ret = ret - 180
            } else if (ret < 360) {
                ret = ret - 270
                ret = 90f - Math.abs(ret)
            } else {
                ret = ret - 360
            }

            MathUtil.log("degree=${degree} , ret = ${ret}")

            return ret
        }

    override fun onHide() {
        cameraXView.unbindCamera()
    }

    override fun onShow() {
        // The context must be an Activity, or this cast throws.
        cameraXView.bindCamera(context as Activity)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While the tip card is shown, the touch is consumed here and the angle is not changed.
        if (isPrefEnabled) {
            resetShownFlag()
            invalidate()
            return true
        }

        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP) {
            // press and release leave the angle unchanged
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            val cx = protractorRc.centerX()
            val cy = protractorRc.centerY()
            val xDiff = event.x - cx
            val yDiff = event.y - cy

            // atan only returns -90..90, so a per-quadrant offset maps the result to 0..360,
            // clockwise from +x, because screen y grows downward. For example, xDiff -10 and yDiff
            // 10 give atan -45, plus 180, which is 135. A touch on an axis through the centre
            // takes the branch whose formula fits it; one on the centre itself has no direction
            // and leaves the angle.
            if (xDiff > 0 && yDiff >= 0 || xDiff == 0f && yDiff > 0) {
                degree = MathUtil.toDegrees(atan(yDiff.toDouble() / xDiff))
            } else if (xDiff < 0 && yDiff <= 0) {
                degree = MathUtil.toDegrees(atan(yDiff.toDouble() / xDiff)) + 180
            } else if (xDiff < 0 && yDiff > 0) {
                degree = MathUtil.toDegrees(atan(yDiff.toDouble() / xDiff)) + 180
            } else if (xDiff >= 0 && yDiff < 0) {
                degree = MathUtil.toDegrees(atan(yDiff.toDouble() / xDiff)) + 360
            } else {
                return true
            }

            // Adds the same device angle and orientation terms that draw later subtracts, then
            // wraps once. For example, device angle 10, orientation 1 and a touch angle of 300
            // give 400, which is stored as 40; exactly 360 is kept.
            degree = AppConfig.getInstance().deviceAngle() + AppConfig.getInstance().orientation * 90 + degree
            if (degree > 360) {
                degree = degree - 360
            }
        }

        return true
    }

    /**
     * Lays out innerView over the whole screen and stacks the back and calibration buttons down
     * the left edge below the top inset, with a margin between them. It puts the capture button at
     * the top right, then asks every child and this view to redraw.
     */
    override fun updateControls() {
        var ww = AppConfig.getInstance().screenWidth
        var hh = AppConfig.getInstance().screenHeight

        setViewBounds(innerView, 0, 0, ww, hh)

        var y = margin + AppConfig.getInstance().topInset
        var x = margin
        setViewBounds(backBtn, x, y, x + btnW, y + btnW)
        y += margin + btnW;
        setViewBounds(calibBtn, x, y, x + btnW, y + btnW)

        y = margin + AppConfig.getInstance().topInset
        // x is the right edge here, so the capture button spans x - btnW to x.
        x = width - margin
        setViewBounds(captureBtn, x - btnW, y, x, y + btnW)

        for (i in 0 until childCount) {
            getChildAt(i).postInvalidate()
        }

        postInvalidate()
    }

    /**
     * Draws on the view's canvas property, not on a passed canvas, using whatever stroke, fill and
     * colours draw set on paint and textPaint just before the call.
     */
    fun drawDial() {
        val r = protractorRc.width() / 2f;
        val cx = protractorRc.centerX().toFloat()
        val cy = protractorRc.centerY().toFloat()
        var orientation = AppConfig.getInstance().orientation
        // The 0 to 180 baseline and every tick are turned by lineAngle plus orientation times 90,
        // minus the device angle.
        var rotate = AppConfig.getInstance().lineAngle + orientation * 90 - AppConfig.getInstance().deviceAngle();

        var x1 = cx + cos(MathUtil.toRadians(0 + rotate)).toFloat() * r
        var y1 = cy + sin(MathUtil.toRadians(0 + rotate)).toFloat() * r
        var x2 = cx + cos(MathUtil.toRadians(180 + rotate)).toFloat() * r
        var y2 = cy + sin(MathUtil.toRadians(180 + rotate)).toFloat() * r

        canvas.drawCircle(cx, cy, r, paint);
        canvas.drawCircle(cx, cy, r * 0.5f, paint);
        drawLine(canvas, x1, y1, x2, y2, paint);

        val scaleLen = dpToPx(5);
        var unit = 0.17f;
        var innerRadius = 0f;

        textPaint.textSize = dimensionPx(R.dimen.textsize_small)
        var text: String = ""
        // Ticks every 3 degrees from 0 to 360 inclusive, so 0 is drawn twice. Multiples of 30 get
        // a tick 10% of the radius long and the others 5%, and multiples of 15 also get a label at
        // 83% of the radius.
        for (i in 0..360 step 3) {
            // Labels count up to 90 and back down in each half, for example 120 shows 60, 210
            // shows 30 and 300 shows 60.
            text = "" + if (i < 90) {
                i
            } else if (i < 180) {
                180 - i
            } else if (i < 270) {
                90 - (270 - i)
            } else {
                360 - i
            }
            innerRadius = r - ((if (i % 10 == 0) 0.1f else 0.05f) * r)
            var tmpRotate = rotate + i;
            x1 = cx + cos(MathUtil.toRadians(tmpRotate)).toFloat() * r
            y1 = cy + sin(MathUtil.toRadians(tmpRotate)).toFloat() * r
            x2 = cx + cos(MathUtil.toRadians(tmpRotate)).toFloat() * innerRadius
            y2 = cy + sin(MathUtil.toRadians(tmpRotate)).toFloat() * innerRadius
            drawLine(canvas, x1, y1, x2, y2, paint)
            if (i % 15 == 0) {
                canvas.save();
                val tmpRadius = r - r * unit
                x2 = cx + cos(MathUtil.toRadians(tmpRotate)).toFloat() * tmpRadius
                y2 = cy + sin(MathUtil.toRadians(tmpRotate)).toFloat() * tmpRadius

                // Labels whose direction, after wrapping to 0..360, lies strictly between 90 and
                // 270 are turned an extra 180 degrees, so they are not drawn upside down.
                canvas.rotate(if (tmpRotate.mod(360f) > 90 && tmpRotate.mod(360f) < 270) (tmpRotate + 180) else tmpRotate, x2, y2)
                val uiRc =
                    rect((x2 - (scaleLen / 2)), (y2 - (scaleLen / 2)), (x2 + (scaleLen / 2)), (y2 + (scaleLen / 2)))
                drawCenteredText(canvas, text, uiRc)
                canvas.restore();
            }
        }
    }
}
