/*
 * Shows a camera preview with a red cross through the screen center, the configured calibration
 * angle, and a hint to turn the device level. A drag anywhere on the view changes the local
 * rotationCalib value. init adds the camera preview, a full-screen inner view and save, reset and
 * cancel buttons. updateControls places the buttons according to AppConfig's orientation. draw
 * paints the cross, then the text in a frame turned to match that orientation. onShow and onHide
 * bind and unbind the camera.
 */
package app.protractor

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.text.Layout
import android.view.MotionEvent
import android.view.View
import app.overlay.BaseOverlayView
import app.overlay.CameraXView
import com.soltavan.klaserlevel.R
import app.widget.ActionButton
import app.config.AppConfig
import kotlin.math.abs

@SuppressLint("ViewConstructor")
class CalibrationView(context: Context) : BaseOverlayView(context, null, 0) {
    /**
     * The value a drag adjusts, starting at the configured base rotation. oldRotationCalib holds
     * the value it had when the current drag began.
     */
    var rotationCalib = AppConfig.get().baseRotation()
    var oldRotationCalib = rotationCalib
    /**
     * Where the current drag began. It is null when no drag is active, and then ACTION_MOVE does
     * nothing.
     */
    var downPt: PointF? = null
    var cameraXView: CameraXView = CameraXView(context)
    var innerView: View = View(context)
    var saveBtn: ActionButton
    var calibResetBtn: ActionButton
    var cancelBtn: ActionButton
    var btnW = getDimensionPx(R.dimen.width_button_title).toInt()

    init {
        id = R.id.view_laser_calib
        setWillNotDraw(false)
        statusBarLightColor = false
        navigationBarLightColor = false

        // The preview is added first, so the other children draw on top of it.
        addView(cameraXView)
        addView(innerView)

        saveBtn = ActionButton(context, R.id.btn_save, R.drawable.ic_btn_done, R.drawable.selector_background_button, dpToPx(3))
        calibResetBtn = ActionButton(context, R.id.btn_calib_reset, R.drawable.ic_reset, R.drawable.selector_background_button, dpToPx(3))
        cancelBtn = ActionButton(context, R.id.btn_cancel, R.drawable.ic_btn_cancel, R.drawable.selector_background_button, dpToPx(3))
        addView(saveBtn)
        addView(calibResetBtn)
        addView(cancelBtn)
        saveBtn.setRotate(true)
        calibResetBtn.setRotate(true)
        cancelBtn.setRotate(true)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // The horizontal line lies at half the screen height and the vertical one at half the
        // width, both sized from AppConfig, so they cross at the screen center.
        paint.color = Color.RED
        drawLine(
            canvas,
            -AppConfig.get().screenHeight, AppConfig.get().screenHeight / 2, AppConfig.get().screenHeight, AppConfig.get().screenHeight / 2,
            paint
        )
        drawLine(
            canvas,
            AppConfig.get().screenWidth / 2, 0, AppConfig.get().screenWidth / 2, AppConfig.get().screenHeight,
            paint
        )

        // Turns the canvas by -orientation × 90 degrees around rectf's center, e.g. -270 for
        // orientation 3, so the text reads upright; the restore at the end must pair with this
        // save.
        canvas.save()
        canvas.rotate(
            -AppConfig.get().orientation * 90.toFloat(),
            rectf.centerX(),
            rectf.centerY()
        )
        val iconW = dpToPx(100)
        val iconH = dpToPx(20)
        val rIcon = toRect(
            canvas.width / 2 - iconW / 2,
            canvas.height / 2 - margin * 2 - iconH,
            canvas.width / 2 + iconW / 2,
            canvas.height / 2 - margin * 2)
        // One decimal and a percent sign in the default locale, e.g. 2.04 becomes "2.0%".
        val per = String.format("%.1f%%", AppConfig.get().calibAngle)
        drawOutlinedText(canvas, per, rIcon, getDimensionPx(R.dimen.textsize_medium))

        // Text
        val textW = dpToPx(250)
        val textH = dpToPx(100)
        val txtRect = toRect(
            canvas.width / 2 - textW / 2,
            canvas.height / 2 + margin * 2,
            canvas.width / 2 + textW / 2,
            canvas.height / 2 + margin * 2 + textH)
        // The hint is drawn twice into the same box, first as a 2dp black stroke and then as a
        // white fill on top, which gives white letters with a black outline.
        textPaint.textSize = getDimensionPx(R.dimen.textsize_small)
        multiTextPaint.textSize = textPaint.textSize
        setStrokeStyle(multiTextPaint, dpToPx(2))
        multiTextPaint.color = Color.BLACK
        drawMultilineText(
            canvas,
            getStringSafe(R.string.rotate_to_horizontal),
            RectF(txtRect),
            Layout.Alignment.ALIGN_CENTER
        )
        setFillStyle(multiTextPaint)
        multiTextPaint.color = Color.WHITE
        drawMultilineText(
            canvas,
            getStringSafe(R.string.rotate_to_horizontal),
            RectF(txtRect),
            Layout.Alignment.ALIGN_CENTER
        )
        canvas.restore()
    }

    override fun onHide() {
        cameraXView.unbindCamera()
    }

    override fun onShow() {
        cameraXView.bindCamera(context as Activity)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // start drag
                downPt = PointF(event.x, event.y)
                // Taking a snapshot makes each ACTION_MOVE count from the start of the drag
                // instead of adding onto the result of the previous move.
                oldRotationCalib = rotationCalib
            }
            MotionEvent.ACTION_MOVE -> {
                if (downPt != null) {
                    // Dragging right or down raises the value and dragging left or up lowers it;
                    // the longer of the two moves counts. Every dpToPx(2) pixels adds 1, so a 60px
                    // drag at 6px per 2dp adds 10.
                    val move = maxOf(event.x - downPt!!.x, event.y - downPt!!.y, compareBy { abs(it) })
                    rotationCalib = oldRotationCalib + move / dpToPx(2)
                    postInvalidate()
                }
            }
            MotionEvent.ACTION_UP -> {
                // end drag
                downPt = null
            }
        }
        return true
    }

    override fun updateControls() {
        setViewBounds(innerView, 0, 0, AppConfig.get().screenWidth, AppConfig.get().screenHeight)

        // Orientations 0 and 2 put the buttons in a row at the bottom above bottomMargin.
        // Orientation 3 puts them in a column on the left edge. Any other value puts them in a
        // column on the right edge in reverse order, cancel on top and save at the bottom.
        if (AppConfig.get().orientation == 0 || AppConfig.get().orientation == 2) {
            // save, reset, cancel
            var y = bottom - AppConfig.get().bottomMargin - margin - btnW
            // Starting one button and one margin left of a centered button puts the middle button
            // in the center. With centerX 540, btnW 100 and margin 20, save spans 370–470, reset
            // 490–590 and cancel 610–710.
            var x = rect.centerX() - btnW / 2 - margin
            x -= btnW
            setViewBounds(saveBtn, x, y, x + btnW, y + btnW)
            x += margin + btnW
            setViewBounds(calibResetBtn, x, y, x + btnW, y + btnW)
            x += margin + btnW
            setViewBounds(cancelBtn, x, y, x + btnW, y + btnW)
        } else if (AppConfig.get().orientation == 3) {
            var x = margin
            // The same arithmetic as the row, turned vertical, centers the reset button on rect's
            // vertical middle.
            var y = rect.centerY() - btnW / 2 - margin - btnW
            setViewBounds(saveBtn, x, y, x + btnW, y + btnW)
            y += margin + btnW
            setViewBounds(calibResetBtn, x, y, x + btnW, y + btnW)
            y += margin + btnW
            setViewBounds(cancelBtn, x, y, x + btnW, y + btnW)
        } else {
            var x = rect.right - margin - btnW
            var y = rect.centerY() - btnW / 2 - margin - btnW
            setViewBounds(cancelBtn, x, y, x + btnW, y + btnW)
            y += margin + btnW
            setViewBounds(calibResetBtn, x, y, x + btnW, y + btnW)
            y += margin + btnW
            setViewBounds(saveBtn, x, y, x + btnW, y + btnW)
        }
    }
}
