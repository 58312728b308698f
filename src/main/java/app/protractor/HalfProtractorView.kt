/*
 * Shows a camera preview with a half-circle protractor over it, and a red needle that the user
 * drags to measure an angle. draw sizes the protractor from the view's rect and paints the scale
 * twice through drawScale. It then paints the needle and two angle labels. onTouchEvent only
 * changes degree, which draw then reads. The checked state of rightBtn picks which side the half
 * circle opens to and which side of its centre accepts drags, so draw, drawScale and onTouchEvent
 * must agree on it. onShow binds the camera and onHide releases it.
 */
package app.protractor

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.text.Layout
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import app.config.AppConfig
import app.core.MathUtil
import app.gesture.GestureListener
import app.overlay.BaseOverlayView
import app.overlay.CameraXView
import app.widget.ActionButton
import com.soltavan.klaserlevel.R
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin

class HalfProtractorView(context: Context): BaseOverlayView(context, null, 0) {
    var cameraXView = CameraXView(context)
    var innerView = View(context)
    /**
     * A checkable toggle. When checked, its icon switches to the left-facing drawable, the scale
     * opens to the left of its centre, and drags are taken only from that side.
     */
    var rightBtn = ActionButton(context, R.id.btn_left_right, R.drawable.ic_btn_half_right, R.drawable.selector_background_button, dpToPx(3))

    var captureBtn = ActionButton(context, R.id.btn_capture, R.drawable.ic_btn_camera, R.drawable.selector_background_button, dpToPx(3))
    var backBtn = ActionButton(context, R.id.btn_back, R.drawable.ic_btn_title_back_dark, R.drawable.selector_background_button, dpToPx(3))

    var btnW = getDimensionPx(R.dimen.width_button_title).toInt()

    lateinit var detector: GestureDetector

    init {
        id = R.id.view_protractor
        setWillNotDraw(false)
        stackable = true
        statusBarLightColor = false
        navigationBarLightColor = false

        rightBtn.checkable = true
        rightBtn.checkedSrcId = R.drawable.ic_btn_half_left

        addView(cameraXView)
        addView(innerView)
        addView(rightBtn)
        addView(backBtn)
        addView(captureBtn)

        backBtn.rotate = true
        captureBtn.rotate = true

        detector = GestureDetector(context, GestureListener(1, this))
    }

    var protractorRc = Rect()
    /**
     * The needle angle in degrees, read on the outer number row. 0 points to the bottom end of the
     * scale when unchecked and to the top end when checked, and 90 points straight out sideways.
     * Drags only ever set values strictly between 0 and 180.
     */
    var degree = 90.0f

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val radiusRatio = 0.7f
        val radius = rect.width() * radiusRatio

        // The bounding square is 2·radius wide, but only its half on the open side is drawn, so
        // this margin centres that half. For example, width 1000 gives radius 700 and margin 150,
        // and the arc spans x 150–850 either way: the checked rect is 150–1550 with centre 850,
        // and the unchecked rect is −550–850 with centre 150.
        val margin = (rect.width() - radius) / 2
        val marginV = (rect.height() - radius * 2) / 2
        if(rightBtn.checked)
            protractorRc = toRect(margin, marginV, margin + radius * 2, rect.height() - marginV)
        else
            protractorRc = toRect(rect.width() - margin - radius * 2, marginV, rect.width() - margin, rect.height() - marginV)

        textPaint.textSize = getDimensionPx(R.dimen.textsize_small)

        // The same scale is drawn in two passes, a 4 dp white stroke first and a 2 dp black one on
        // top, so every mark and number gets a white outline over the camera image.
        setStrokeStyle(paint, dpToPx(4))
        paint.color = Color.WHITE
        setStrokeStyle(textPaint, dpToPx(4))
        textPaint.color = Color.WHITE
        drawScale()

        setStrokeStyle(paint, dpToPx(2))
        paint.color = Color.BLACK
        setFillStyle(textPaint)
        textPaint.color = Color.BLACK
        drawScale()

        val cx = protractorRc.centerX()
        val cy = protractorRc.centerY()

        // The needle takes x from sin and y from cos, so 0° points down and 90° points right.
        // Adding 180 when checked mirrors it to the left, so degree 90 becomes 270 and points
        // left.
        var xS = degree
        if(rightBtn.checked) xS += 180
        var xS2 = xS
        // 定規
        val dx = cx + sin(MathUtil.toRadian(xS2)).toFloat() * radius
        val dy = cy + cos(MathUtil.toRadian(xS2)).toFloat() * radius
        paint.color = Color.RED
        setStrokeStyle(paint, dpToPx(2))
        drawLine(canvas, dx, dy, cx, cy, paint)

        // The labels sit at 0.4 of the radius, 12° to either side of the needle, in 20 dp squares.
        xS2 = xS + 12
        val tx1 = cx + sin(MathUtil.toRadian(xS2)).toFloat() * radius * 0.4f
        val ty1 = cy + cos(MathUtil.toRadian(xS2)).toFloat() * radius * 0.4f
        val baseSize = dpToPx(20) / 2
        val rect1 = toRect(tx1 - baseSize, ty1 - baseSize, tx1 + baseSize, ty1 + baseSize)

        // This label shows the supplementary angle, since both branches give 180 − degree
        // (checked: 360 − (degree + 180)). Degree 30 shows 150.0°, matching the inner number row,
        // while the second label shows degree itself, matching the outer row.
        val degree1 = if(rightBtn.checked) 360.0f else 180.0f
        val str1 = String.format("%.1f", degree1 - xS) + "°"

        canvas.save()
        // Each label is turned by −90° times AppConfig's rotation value about its own centre. save
        // and restore keep that rotation off later drawing.
        canvas.rotate(-AppConfig.getInstance().rotation*90f, rect1.centerX().toFloat(), rect1.centerY().toFloat())
        drawOutlinedText(canvas, str1, rect1, getDimensionPx(R.dimen.textsize_medium))
        canvas.restore()

        xS2 = xS - 12
        val tx2 = cx + sin(MathUtil.toRadian(xS2)).toFloat() * radius * 0.4f
        val ty2 = cy + cos(MathUtil.toRadian(xS2)).toFloat() * radius * 0.4f
        val rect2 = toRect(tx2 - baseSize, ty2 - baseSize, tx2 + baseSize, ty2 + baseSize)

        val degree2 = if(rightBtn.checked) xS - 180 else xS

        val str2 = String.format("%.1f", degree2.toFloat()) + "°"

        canvas.save()
        canvas.rotate(-AppConfig.getInstance().rotation*90f, rect2.centerX().toFloat(), rect2.centerY().toFloat())
        drawOutlinedText(canvas, str2, rect2, getDimensionPx(R.dimen.textsize_medium))
        canvas.restore()

        // While the tutorial flag is set, a tip panel is painted over the protractor. This block
        // draws onto the view's canvas property, not the draw parameter.
        if(isPrefEnabled) {
            // チュートリアルを表示する

            // グレーアウトする領域
            // Tip panel covers 10–90% of screen width and 20–80% of height. Text uses the top 30%,
            // the gesture image uses 30–70%, and OK uses the last 10%.
            val rc = toRect(AppConfig.getInstance().screenWidth*0.1f,AppConfig.getInstance().screenHeight*0.2f,
                AppConfig.getInstance().screenWidth*0.9f,AppConfig.getInstance().screenHeight*0.8f)

            val rcText = toRect(rc.left + this.margin, rc.top + this.margin, rc.right - this.margin, rc.top + rc.height() * 0.3f)
            val rcTransImg = toRect(rc.left + this.margin, rc.top + rc.height() * 0.3f + this.margin, rc.right - this.margin, rc.top + rc.height() * 0.7f - this.margin)

            paint.color = getColorRes(R.color.tip_background)
            setFillStyle(paint)
            this.canvas.drawRoundRect(RectF(rc), dpToPx(5), dpToPx(5), paint)

            drawMultilineText(this.canvas, getStringSafe(R.string.tip_laser_level_view), RectF(rcText), Layout.Alignment.ALIGN_CENTER)

            // インタラクションの表示
            setStrokeStyle(paint, dpToPx(2))
            paint.color = Color.RED
            drawLine(this.canvas, rcTransImg.left, rcTransImg.centerY(),
                rcTransImg.right, rcTransImg.centerY(), paint)

            val interactionSize = dpToPx(30)
            val imgIconRc = toRect(rcTransImg.centerX() - interactionSize/2, rcTransImg.centerY() - interactionSize/2,
                rcTransImg.centerX() + interactionSize/2, rcTransImg.centerY() + interactionSize/2)
            drawCenteredBitmap(this.canvas, R.drawable.ic_touch_app, imgIconRc)

            // The touch icon stays centred. The up arrow goes one icon size above it, then the
            // offset of twice the size puts the down arrow one icon size below it.
            imgIconRc.offset(0, -interactionSize.toInt())
            drawCenteredBitmap(this.canvas, R.drawable.ic_arrow_upward, imgIconRc)

            imgIconRc.offset(0, interactionSize.toInt()*2)
            drawCenteredBitmap(this.canvas, R.drawable.ic_arrow_downward, imgIconRc)

            // チュートリアルのView非表示ボタン
            val okRect = toRect(rc.left + this.margin, rc.top + rc.height() * 0.9f + this.margin, rc.right - this.margin, rc.bottom - this.margin)

            textPaint.color = getColorRes(R.color.text_rate)
            drawCenteredText(this.canvas, getStringSafe(R.string.ok), okRect)
        }
    }

    override fun onHide() {
        cameraXView.unbindCamera()
    }

    /**
     * The cast requires the context to be an Activity when the overlay is shown.
     */
    override fun onShow() {
        cameraXView.bindCamera(context as Activity)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While the tutorial is shown, any touch only clears it through resetShownFlag and a
        // redraw, and never moves the needle.
        if(isPrefEnabled) {
            resetShownFlag()
            invalidate()
            return true
        }

        val isDown = event.action == MotionEvent.ACTION_DOWN
        val isUp = event.action == MotionEvent.ACTION_UP
        val isMove = event.action == MotionEvent.ACTION_MOVE

        // Only ACTION_MOVE changes the angle; down and up events are consumed with no effect.
        if(!isDown && !isUp && isMove) {

            val cx = protractorRc.centerX()
            val cy = protractorRc.centerY()

            val dx = event.x - cx
            val dy = event.y - cy

            // Ignore touches on the side of the centre where no scale is drawn
            if (rightBtn.checked && dx >= 0) {
                return true
            } else if (!rightBtn.checked && dx <= 0) {
                return true
            }

            // Rejecting the other side also keeps dx nonzero, so the division is defined. atan
            // gives −90°..90°, so degree = 90 − ds stays in (0, 180). Unchecked, a touch level
            // with the centre gives 90, and one below-right with dx = dy gives atan(1) = 45°, so
            // degree is 45 and the needle points down-right. Checked, a touch up-left with dx = dy
            // = −k also gives 45, which draw mirrors to 225°.
            val angle = atan(dy.toDouble() / dx)
            val ds = MathUtil.toDegree(angle)
            degree = 90 - ds
        }

        return true
    }

    /**
     * Back sits top-left and capture top-right, below the status bar, and the side toggle sits
     * bottom-left, above the navigation bar. All three are btnW squares inset by margin. Every
     * child and then the view itself is asked to redraw.
     */
    override fun updateControls() {
        innerView.setViewBounds(0, 0, AppConfig.getInstance().screenWidth, AppConfig.getInstance().screenHeight)

        val btnTop = margin + AppConfig.getInstance().statusBarHeight
        backBtn.setViewBounds(margin, btnTop, margin + btnW, btnTop + btnW)
        captureBtn.setViewBounds(width - margin - btnW, btnTop, width - margin - btnW + btnW, btnTop + btnW)

        val btnBottom = AppConfig.getInstance().screenHeight - AppConfig.getInstance().navigationBarHeight - margin - btnW
        rightBtn.setViewBounds(margin, btnBottom, margin + btnW, btnBottom + btnW)

        for(colidx in 0 .. childCount - 1)
            getChildAt(colidx).postInvalidate()

        postInvalidate()
    }

    /**
     * Draws the half-circle scale onto the canvas property with whatever paint and textPaint
     * currently hold, so callers must set protractorRc and both paints first.
     */
    fun drawScale() {
        val protectorRadius = protractorRc.width() / 2
        val cx = protractorRc.centerX()
        val cy = protractorRc.centerY()

        val rect = RectF(protractorRc)

        // drawArc measures clockwise from 3 o'clock, so start 90 with a 180° sweep draws the left
        // half and start 270 draws the right half.
        val start = if(rightBtn.checked) 90 else 270

        canvas.drawArc(rect, start.toFloat(), 180f, false, paint)
        // inset shrinks every side, so the three arcs have radius r, 0.8r and 0.7r.
        rect.inset(protectorRadius * 0.2f, protectorRadius * 0.2f)
        canvas.drawArc(rect, start.toFloat(), 180f, false, paint)
        rect.inset(protectorRadius * 0.1f, protectorRadius * 0.1f)
        canvas.drawArc(rect, start.toFloat(), 180f, false, paint)

        drawLine(canvas, protractorRc.centerX(), protractorRc.top, protractorRc.centerX(),
            protractorRc.bottom, paint)

        val textSize = dpToPx(5)

        for(dir in 0 until 2) {
            // There are two number rows: the outer one at 0.83r counts idx, and the inner one at
            // 0.73r counts 180 − idx. The ticks are drawn again on the second pass, at the same
            // places.
            val gimageContact = if (dir == 0) 0.17f else 0.27f

            val textRad = protectorRadius - protectorRadius * gimageContact
            for (idx in 0..180) {
                val degree = if(dir == 0) "" + idx else "" + (180 - idx)
                // Every tenth tick runs from r in to 0.9r; the others stop at 0.95r.
                val lineRadius = if (idx % 10 == 0) {
                    protectorRadius - protectorRadius * 0.1f
                } else {
                    protectorRadius - protectorRadius * 0.05f
                }

                // Positions use x = sin, y = cos like the needle. Adding 90 puts idx 0 at the
                // bottom when unchecked (270 + 90 = 360) and at the top when checked (180), with
                // idx 90 on the open side. This matches degree, so a needle at degree 30 crosses
                // outer number 30.
                val tmpDegree = ((idx + start).toFloat() + 90).toFloat()
                val outerLine = tmpDegree
                val innerLine = tmpDegree
                val numText = tmpDegree

                drawLine(canvas, cx + sin(MathUtil.toRadian(outerLine)).toFloat() * protectorRadius,
                    cy + cos(MathUtil.toRadian(outerLine)).toFloat() * protectorRadius,
                    cx + sin(MathUtil.toRadian(innerLine)).toFloat() * lineRadius,
                    cy + cos(MathUtil.toRadian(innerLine)).toFloat() * lineRadius,
                    paint)

                if (idx % 10 == 0) {
                    canvas.save()
                    val textX = cx + sin(MathUtil.toRadian(numText)).toFloat() * textRad
                    val textY = cy + cos(MathUtil.toRadian(numText)).toFloat() * textRad
                    // Rotating by 180 − angle about the label point lines each number up with its
                    // radius. textSize serves as the side of the label's box.
                    canvas.rotate(180 - numText, textX, textY)
                    val textMargin = textSize / 2
                    val rect = toRect(textX - textMargin, textY - textMargin, textX + textMargin, textY + textMargin)
                    drawCenteredText(canvas, degree, rect)

                    canvas.restore()
                }
            }
        }
    }
}
