/*
 * Shows a camera preview with three draggable dots, a vertex and two arm ends, joined by two
 * lines, and prints the angle between the arms. The drawing and the touch handling share the
 * `point` array: touches move a dot, which triggers a redraw, and the angle is worked out again
 * from the new positions on each draw. The camera is bound in onShow and unbound in onHide. While
 * isPrefEnabled is true, a tip card is drawn on top, and the next touch clears it instead of
 * moving a dot.
 */
package app.protractor

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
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
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.sqrt

class LineProtractorView(context: Context) : BaseOverlayView(context, null, 0)
{
	var cameraXView = CameraXView(context)
	var innerView = View(context)
	/**
	 * Index 0 is the vertex, and 1 and 2 are the ends of the two arms; getAngle measures each arm
	 * from point[0].
	 */
	var point = Array(3) {PointF()}
	/**
	 * Radius of each dot when drawn; a touch within 1.5 times this distance grabs the dot.
	 */
	var dotR = dpToPx(20).toFloat()
	var captureBtn = ActionButton(context, R.id.btn_capture, R.drawable.ic_btn_camera, R.drawable.selector_background_button, dpToPx(3), 192)
	var backBtn = ActionButton(context, R.id.btn_back, R.drawable.ic_btn_title_back_dark, R.drawable.selector_background_button, dpToPx(3), 192)
	var btnW = getDimensionPx(R.dimen.width_button_title).toInt()
	var degree = 90f
	var protractorRc = Rect()
	/**
	 * Index of the dot being dragged, or -1 when no drag is in progress.
	 */
	var hit = -1

	init
	{
		id = R.id.view_line_protractor
		setWillNotDraw(false)
		stackable = true
		statusBarLightColor = false
		navigationBarLightColor = false

		addView(cameraXView)
		addView(innerView)
		addView(backBtn)
		addView(captureBtn)
		backBtn.setRotate(true)
		captureBtn.setRotate(true)

		// Starts at a right angle: with screenWidth 1080 and screenHeight 1920, the vertex is
		// (270,960) and the arms end at (810,420) and (810,1500), each running 45° from the
		// horizontal.
		point[0] = PointF(AppConfig.getInstance().screenWidth / 4f, AppConfig.getInstance().screenHeight / 2f)
		point[1] = PointF((AppConfig.getInstance().screenWidth * 3f) / 4f, (AppConfig.getInstance().screenHeight / 2f) - ((AppConfig.getInstance().screenWidth / 2f)))
		point[2] = PointF((AppConfig.getInstance().screenWidth * 3f) / 4f, (AppConfig.getInstance().screenHeight / 2f) + ((AppConfig.getInstance().screenWidth / 2f)))
	}

	override fun draw(canvas: Canvas)
	{
		super.draw(canvas)

		//protractor
		run {
			val w = (rect.width() * 0.8f)
			val left = (rect.width() - w) / 2f
			val top = (rect.height() - w * 2f) / 2f
			protractorRc = toRect(rect.width() - left - w * 2, top, rect.width() - left, rect.height() - top)
		}

		//set line style
		textPaint.textSize = getDimensionPx(R.dimen.textsize_small).toFloat()
		setStrokeStyle(paint, dpToPx(4))
		paint.color = Color.WHITE
		setStrokeStyle(textPaint, dpToPx(4))
		textPaint.color = Color.WHITE
		// Two passes give each shape a halo: first thick white strokes, then thinner black lines
		// and red dots over them.
		drawLines(true)
		setStrokeStyle(paint, dpToPx(2))
		paint.color = Color.RED
		setFillStyle(textPaint)
		textPaint.color = Color.BLACK
		drawLines(false)

		//angle
		val angle1 = getAngle(1)
		val angle2 = getAngle(2)
		// The arm angles are directions from 0 to 360, so their difference can be the reflex side;
		// folding anything over 180 reports the smaller angle, and the default 315 − 45 = 270
		// becomes 90.
		var degree = abs(angle2 - angle1)
		if(degree > 180f) degree = 360f - degree

		//text
		val textWidth = dpToPx(20)
		val textRc = toRect((AppConfig.getInstance().screenWidth / 2) - textWidth / 2f, (AppConfig.getInstance().screenWidth / 2) - textWidth / 2f,
			AppConfig.getInstance().screenWidth / 2 + textWidth / 2f, AppConfig.getInstance().screenWidth / 2 + textWidth / 2f)
		val text = String.format("%.1f°", degree)
		canvas.save()
		// Turns the label against the device rotation, counted in quarter turns, around its own
		// centre so the text stays readable.
		canvas.rotate(-AppConfig.getInstance().rotation * 90f, textRc.centerX().toFloat(), textRc.centerY().toFloat())
		drawOutlinedText(canvas, text, textRc, getDimensionPx(R.dimen.textsize_large))
		canvas.restore()

		//tip
		if(isPrefEnabled)
		{
			val rectShow = toRect(AppConfig.getInstance().screenWidth * 0.1f, AppConfig.getInstance().screenHeight * 0.2f,
				AppConfig.getInstance().screenWidth * 0.9f, AppConfig.getInstance().screenHeight * 0.8f)
			// Splits the card into bands: the title in the top 30%, the gesture icon from 30% to
			// 70%, and the OK label in the bottom 10%.
			val rcTitle = toRect(rectShow.left + margin, rectShow.top + margin, rectShow.right - margin, rectShow.top + rectShow.height() * 0.3f)
			val rcIcon = toRect(rectShow.left + margin, rectShow.top + rectShow.height() * 0.3f + margin, rectShow.right - margin, rectShow.top + rectShow.height() * 0.7f - margin)
			val iconDim = dpToPx(30).toFloat()
			val circleR = dpToPx(20).toFloat()
			val rcArrow = toRect(rcIcon.centerX() - iconDim / 2f, rcIcon.centerY() - iconDim / 2f,
				rcIcon.centerX() + iconDim / 2f, rcIcon.centerY() + iconDim / 2f)

			paint.color = getColorRes(R.color.tip_background)
			setFillStyle(paint)
			this.canvas.drawRoundRect(RectF(rectShow), dpToPx(5), dpToPx(5), paint)

			drawMultilineText(this.canvas, getStringSafe(R.string.tip_line_protractor_view), RectF(rcTitle), Layout.Alignment.ALIGN_CENTER)

			setStrokeStyle(paint, dpToPx(2))
			paint.color = Color.RED
			this.canvas.drawCircle(rcIcon.centerX().toFloat(), rcIcon.centerY().toFloat(), circleR, paint)

			drawCenteredBitmap(this.canvas, R.drawable.ic_touch_app, rcArrow)
			// Shifts the icon box up by one icon height for the up arrow, then down by two,
			// leaving the down arrow one height below the touch icon.
			rcArrow.offset(0, -iconDim.toInt())
			drawCenteredBitmap(this.canvas, R.drawable.ic_arrow_upward, rcArrow)
			rcArrow.offset(0, iconDim.toInt() * 2)
			drawCenteredBitmap(this.canvas, R.drawable.ic_arrow_downward, rcArrow)

			val cancel_text = toRect(rectShow.left + margin, rectShow.top + rectShow.height() * 0.9f + margin, rectShow.right - margin, rectShow.bottom - margin)
			textPaint.color = getColorRes(R.color.text_rate)
			drawCenteredText(this.canvas, getStringSafe(R.string.ok), cancel_text)
		}
	}

	override fun onHide()
	{
		cameraXView.unbindCamera()
	}

	override fun onShow()
	{
		cameraXView.bindCamera(context as Activity)
	}

	override fun onTouchEvent(event: MotionEvent): Boolean
	{
		//tip
		if(isPrefEnabled)
		{
			// Any touch while the tip shows only dismisses it, so the dots cannot move until it
			// has been cleared.
			resetShownFlag()
			invalidate()
			return true
		}

		when(event.action)
		{
			MotionEvent.ACTION_DOWN ->
			{
				//grab a point when touched within 1.5 dot radii
				for(i in 0..2)
				{
					val dx = event.x.toDouble() - point[i].x
					val dy = event.y.toDouble() - point[i].y
					if(sqrt(dy * dy + dx * dx).toFloat() < dotR * 1.5f)
					{
						hit = i
						return true
					}
				}
			}
			MotionEvent.ACTION_UP ->
			{
				hit = -1
			}
			MotionEvent.ACTION_MOVE ->
			{
				if(hit != -1)
				{
					point[hit].x = event.x
					point[hit].y = event.y
					invalidate()
				}
			}
		}

		// Returning true even on a miss keeps this view receiving the rest of the gesture.
		return true
	}

	override fun updateControls()
	{
		//inner view
		setViewBounds(innerView, 0, 0, AppConfig.getInstance().screenWidth, AppConfig.getInstance().screenHeight)
		//back button
		run {
			val left = margin
			val top = margin + AppConfig.getInstance().statusBarHeight
			// Back button sits in the top-left corner below the status bar and the capture button
			// in the top-right corner; both are square, btnW on a side.
			setViewBounds(backBtn, left, top, left + btnW, top + btnW)
		}
		//capture button
		run{
			val top = margin + AppConfig.getInstance().statusBarHeight
			val left = width - margin - btnW
			setViewBounds(captureBtn, left, top, left + btnW, top + btnW)
		}

		for(i in 0..childCount - 1)
			getChildAt(i).postInvalidate()
		postInvalidate()
	}

	fun drawLines(isOutline: Boolean)
	{
		// In the outline pass paint keeps its white colour for both lines and dots; the inner pass
		// uses black lines and red dots.
		if(isOutline == false) paint.color = Color.BLACK
		drawLine(canvas, point[0].x, point[0].y, point[1].x, point[1].y, paint) //1:right top
		drawLine(canvas, point[0].x, point[0].y, point[2].x, point[2].y, paint) //2:right bottom
		if(isOutline == false) paint.color = Color.RED
		for(i in 0..2)
			canvas.drawCircle(point[i].x, point[i].y, dotR, paint)
	}

	fun getAngle(index: Int): Float
	{
		// Negating the atan turns the downward screen y axis into counter-clockwise degrees; an
		// arm pointing left gets 180 added, and negative results are wrapped into 0..360. A
		// vertical arm divides by zero, which gives an infinite ratio whose atan is ±90°.
		var ret = -MathUtil.toDegrees(atan((point[index].y - point[0].y).toDouble() / (point[index].x - point[0].x)))
		if(point[index].x - point[0].x < 0f) ret += 180f
		if(ret < 0f) ret += 360
		return ret
	}
}
