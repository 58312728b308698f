/*
 * Shows a live camera preview with back, calibration and capture buttons, and paints over it a
 * half-circle protractor whose plumb line and weight bitmap swing with the device angle read from
 * AppConfig. onShow binds the camera to the hosting Activity and onHide unbinds it. Each draw pass
 * lets the children paint first, then recomputes isLeft and protractorRc, which drawScale reads,
 * so they must be set before it runs. The scale is painted twice, a wide white stroke under a
 * narrow black one, and then the rotated line, weight and degree label are added. updateControls
 * positions the children and requests a redraw.
 */
package app.protractor

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import app.config.AppConfig
import app.core.MathUtil
import app.overlay.BaseOverlayView
import app.overlay.CameraXView
import app.widget.ActionButton
import com.soltavan.klaserlevel.R
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class WeightProtractorView(context: Context) : BaseOverlayView(context, null, 0) {

    /**
     * Recomputed on every draw: true when rotation is 3, when rotation is 0 with a positive angle,
     * or when rotation is 2 with a negative angle; it decides which side the half-circle opens to.
     */
    var isLeft = false
    var cameraXView: CameraXView = CameraXView(context)

    var innerView: View = View(context)
    var captureBtn: ActionButton =
        ActionButton(context, R.id.btn_capture, R.drawable.ic_btn_camera, R.drawable.selector_background_button, dpToPx(3))
    var backBtn: ActionButton =
        ActionButton(context, R.id.btn_back, R.drawable.ic_btn_title_back_dark, R.drawable.selector_background_button, dpToPx(3))
    var calibBtn: ActionButton =
        ActionButton(context, R.id.btn_calib, R.drawable.ic_btn_raser_calib, R.drawable.selector_background_button, dpToPx(3))
    /**
     * Side length in pixels of the square buttons laid out in updateControls.
     */
    var btnW = getDimensionPx(R.dimen.width_button_title).toInt()

    /**
     * Only reaches the drawn line when rotation is outside 0..3, because every branch below
     * overwrites degree2.
     */
    var degree = 90F
    /**
     * Written in draw before each drawScale call, which reads it for the arc centre and radius.
     */
    var protractorRc = Rect()

    /**
     * Decoded once at construction and reused by every draw.
     */
    var weightBmp: Bitmap? = BitmapFactory.decodeResource(context.resources, R.drawable.ic_weight)

    init {
        id = R.id.view_weight_protractor
        // ViewGroups skip their own drawing by default, and without this call the draw override
        // would not paint the protractor.
        setWillNotDraw(false)
        stackable = true

        statusBarLightColor = false
        navigationBarLightColor = false

        // Children paint in the order they are added, so the camera preview stays behind the
        // buttons.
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
        // Runs first so that the protractor is painted over all child views.
        super.draw(canvas)

        var textDegree = 0F
        isLeft = (AppConfig.getInstance().rotation == 3) || (AppConfig.getInstance().rotation == 0 && AppConfig.getInstance().angle > 0) || (AppConfig.getInstance().rotation == 2 && AppConfig.getInstance().angle < 0)
        // canvasの回転を考慮の上で、プロトラクター条件を指定する
        val w = rect.width() * 0.7f
        // The protractor square is 2w = 1.4 × width wide, so only its open half fits on screen.
        // With a width of 1000, w = 700 and posX = 150; the left case centres at x = 850 and its
        // arc spans 150..850, and the right case centres at x = 150 and spans the same range.
        val uS = rect.width() - w
        val posX = uS / 2
        val vS = (rect.height() - w * 2) / 2

        protractorRc = if (isLeft) {
            toRect(posX, vS, posX + w * 2, rect.height() - vS)
        } else {
            toRect(rect.width() - posX - w * 2, vS, rect.width() - posX, rect.height() - vS)
        }

        canvas.save()

        textPaint.textSize = getDimensionPx(R.dimen.textsize_small)

        // The first pass uses a wider white stroke and the second a narrower black stroke drawn on
        // top, so the black marks get a white border.
        applyStroke(paint, dpToPx(4))
        paint.color = Color.WHITE
        applyStroke(textPaint, dpToPx(4))
        textPaint.color = Color.WHITE
        drawScale()

        applyStroke(paint, dpToPx(2))
        paint.color = Color.BLACK
        applyFill(textPaint)
        textPaint.color = Color.BLACK
        drawScale()

        val centerX = protractorRc.centerX()
        val centerY = protractorRc.centerY()
        var degree2 = if (isLeft) degree + 180 else degree
        val offset = AppConfig.getInstance().calibrationOffset()

        // Worked values with offset 0 and angle 30: rotation 1 gives degree2 60 and label 30.0°,
        // and rotation 0 gives degree2 -30 and label 60.0°.
        if (AppConfig.getInstance().rotation == 1) {
            degree2 = 90 - AppConfig.getInstance().angle + offset
            textDegree = abs(AppConfig.getInstance().angle - offset)
        } else if (AppConfig.getInstance().rotation == 2) {
            degree2 = 180 - AppConfig.getInstance().angle + offset
            textDegree = 90F - abs(AppConfig.getInstance().angle - offset)
        } else if (AppConfig.getInstance().rotation == 3) {
            degree2 = 270 - AppConfig.getInstance().angle + offset
            textDegree = abs(AppConfig.getInstance().angle - offset)
        } else if (AppConfig.getInstance().rotation == 0) {
            degree2 = -AppConfig.getInstance().angle + offset
            textDegree = 90F - abs(AppConfig.getInstance().angle - offset)
        }

        // The weight box is 2·bitmapW square, and its bottom edge sits at the tip of the line
        // (centerY + w), so inside the rotated canvas it hangs from the line's end.
        val bitmapW = dpToPx(30)
        val bitmapX = centerX.toFloat()
        val bitmapY = centerY + w
        val bitmapRc = toRect(
            bitmapX - bitmapW,
            bitmapY - bitmapW * 2,
            bitmapW + bitmapX,
            bitmapY,
        )

        paint.color = Color.BLACK
        applyStroke(paint, dpToPx(2))
        canvas.save()
        // The line is drawn straight down from the centre, and this rotation swings it, together
        // with the weight, by degree2 about the protractor centre.
        canvas.rotate(-degree2, centerX.toFloat(), centerY.toFloat())
        drawLine(
            canvas,
            centerX.toFloat(),
            centerY + w,
            centerX.toFloat(),
            centerY.toFloat(),
            paint
        )

        // 重りを描画
        canvas.drawBitmap(weightBmp, null, bitmapRc, paint)
        canvas.restore()

        // 角度を描画

        // 角度を表示する矩形の位置指定
        val textW = dpToPx(20)
        val textH = textW
        // The label sits 0.2w from the centre toward the open half, for example 140 px to the left
        // when isLeft and w is 700.
        val textPosX = centerX.toFloat() + if (isLeft) -w * 0.2f else w * 0.2f
        val textPosY = centerY.toFloat()
        val textRc = toRect(
            textPosX - textW / 2f,
            textPosY - textH / 2f,
            textPosX + textW / 2f,
            textPosY + textH / 2f,
        )
        // One decimal place, for example 30.0°.
        val deg = String.format("%.1f°", textDegree)
        canvas.save()
        // Turns the label by -90° for each rotation step, about its own centre.
        canvas.rotate(-AppConfig.getInstance().rotation * 90F, textRc.centerX().toFloat(), textRc.centerY().toFloat())
        drawOutlinedText(canvas, deg, textRc, getDimensionPx(R.dimen.textsize_large))
        canvas.restore()

        // Matches the save at the start of the drawing steps.
        canvas.restore()
    }

    override fun onHide() {
        cameraXView.unbindCamera()
    }
    override fun onShow() {
        // The context must be an Activity, or this cast throws.
        cameraXView.bindCamera(getContext() as Activity)
    }

    /**
     * Returning true marks every touch that reaches this view as handled.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    override fun updateControls() {
        setViewBounds(innerView, 0, 0, AppConfig.getInstance().screenWidth, AppConfig.getInstance().screenHeight)
        // The back button sits at the top left below the status bar, and the calibration button
        // sits one margin below it: with margin m, side b and status bar s, it spans y from 2m+b+s
        // to 2m+2b+s.
        setViewBounds(backBtn, margin, margin + AppConfig.getInstance().statusBarHeight,
            margin + btnW, margin + btnW + AppConfig.getInstance().statusBarHeight)
        setViewBounds(calibBtn, margin, margin + btnW + margin + AppConfig.getInstance().statusBarHeight, margin + btnW, margin + btnW + margin + btnW + AppConfig.getInstance().statusBarHeight)
        setViewBounds(captureBtn, width - margin - btnW, margin + AppConfig.getInstance().statusBarHeight,
            width - margin, margin + btnW + AppConfig.getInstance().statusBarHeight)
        
        for (i in 0..childCount - 1) {
            getChildAt(i).postInvalidate()
        }
        postInvalidate()
    }

    /**
     * Draws two half arcs, the inner one at half the radius R through a 0.5R inset on each side,
     * plus the vertical diameter. It then draws 181 one-degree ticks, 0.1R long every 10° and
     * 0.05R otherwise, and labels every 10° at two radii.
     */
    private fun drawScale() {

        val degreeRadius = protractorRc.width() / 2
        val centerX = protractorRc.centerX()
        val centerY = protractorRc.centerY()

        val oval = RectF(protractorRc)
        var deg = 270F
        if (isLeft) {
            deg = 90F
        }
        // Canvas arcs sweep clockwise from the start angle, so 270 covers top, right, bottom and
        // 90 covers bottom, left, top.
        canvas.drawArc(oval, deg, 180F, false, paint)
        oval.inset(0.5f * degreeRadius, 0.5f * degreeRadius)
        canvas.drawArc(oval, deg, 180F, false, paint)
        drawLine(
            canvas,
            protractorRc.centerX().toFloat(),
            protractorRc.top.toFloat(),
            protractorRc.centerX().toFloat(),
            protractorRc.bottom.toFloat(),
            paint
        )

        val textH = dpToPx(5)
        for (j in 0..1) {
            val radiusRatio: Float = if (j == 0) {
                // 外側のラベル
                0.17f
            } else {
                // 内側のラベル（余角）
                0.47f
            }
            // The outer labels sit at 0.83R and the inner labels at 0.53R.
            val r = degreeRadius - radiusRatio * degreeRadius
            if (j == 0) {
                textPaint.textSize = getDimensionPx(R.dimen.textsize_small)
            } else {
                textPaint.textSize = getDimensionPx(R.dimen.textsize_xsmall)
            }
            for (i in 0..180) {
                var degree = i

                // Folds i to its distance from 90: i = 0 gives 90, i = 90 gives 0 and i = 120
                // gives 30. The inner ring shows 90 minus that value.
                if (degree > 90) {
                    degree -= 90
                } else {
                    degree = 90 - degree
                }
                if (j == 1) {
                    degree = 90 - degree
                }
                var str = "" + degree

                val d = if (i % 10 == 0) {
                    degreeRadius - 0.1f * degreeRadius
                } else {
                    degreeRadius - 0.05f * degreeRadius
                }
                // Taking i+deg+90 as degrees, with x from sin and y from cos, the ticks run from
                // bottom through right to top when deg is 270 (i = 0 gives angle 360, the point
                // (cx, cy+R)). When deg is 90 they run from top through left to bottom.
                val x1: Float = centerX + sin(MathUtil.toRadians(i + deg + 90)).toFloat() * degreeRadius
                val y1: Float = centerY + cos(MathUtil.toRadians(i + deg + 90)).toFloat() * degreeRadius
                val x2: Float = centerX + sin(MathUtil.toRadians(i + deg + 90)).toFloat() * d
                val y2: Float = centerY + cos(MathUtil.toRadians(i + deg + 90)).toFloat() * d
                drawLine(
                    canvas,
                    x1,
                    y1,
                    x2,
                    y2,
                    paint
                )

                if (i % 10 == 0) {
                    canvas.save()
                    val fx = centerX + sin(MathUtil.toRadians(i + deg + 90)).toFloat() * r
                    val fy = centerY + cos(MathUtil.toRadians(i + deg + 90)).toFloat() * r
                    // Turns each label with its tick, for example by -180° at i = 0 when deg is
                    // 270.
                    canvas.rotate(
                        180F - (i + deg + 90),
                        fx,
                        fy
                    )

                    // A textH-wide square centred on the label point.
                    val sx = fx - textH / 2
                    val sy = fy - textH / 2
                    val ex = fx + textH / 2
                    val ey = fy + textH / 2

                    val rc = toRect(
                        sx,
                        sy,
                        ex,
                        ey
                    )
                    drawCenteredText(canvas, str, rc)
                    canvas.restore()
                }
            }
        }
    }
}
