/*
 * Provides a full-view overlay base on a RelativeLayout that paints its own background and offers
 * text, bitmap and line drawing helpers with shared, preconfigured Paint objects. The init block
 * sets up the paints and binds the hosting ScreenActivity. onSizeChanged records the view's bounds
 * in rect and rectf and posts requestLayout and updateControls. onDraw stores the current canvas
 * and fills rect with black or white depending on night mode. Subclasses hook onShow, onHide and
 * updateControls and draw with the helpers, which change the shared paints' alignment and size as
 * they go.
 */
package app.overlay

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import com.soltavan.klaserlevel.R
import logging.log
import prefs.AppPrefs
import app.screen.ScreenActivity

abstract class BaseOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = DEFAULT_FLAG
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Set only in onDraw, so reading it before the first draw throws
     * UninitializedPropertyAccessException.
     */
    lateinit var canvas: Canvas
    /**
     * 10dp in pixels, truncated; at density 2.625 that is 26.25, stored as 26.
     */
    var margin = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        10f,
        resources.displayMetrics
    ).toInt()

    var paint = Paint()
    var textPaint = Paint()
    var multiTextPaint = TextPaint()
    var outlineTextPaint = Paint()

    var rect = Rect()

    var rectf = RectF()

    var stackable = true

    // Per-class flag, keyed by the class's simple name
    val isPrefEnabled: Boolean
        get() = AppPrefs.get().settings.getBoolean(this::class.simpleName!!, true)

    var zorder = 0

    /**
     * Bound in init by casting the constructing context, so the view must be created with a
     * ScreenActivity context or construction throws ClassCastException.
     */
    lateinit var activity: ScreenActivity

    init {
        // ViewGroups skip onDraw by default; without this the background fill and any subclass
        // drawing in onDraw would never run.
        setWillNotDraw(false)

        paint = Paint()
        paint.isAntiAlias = true
        paint.color = Color.BLACK
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dpToPx(1)

        textPaint = Paint()
        textPaint.isAntiAlias = true
        textPaint.textSize = resources.getDimension(R.dimen.textsize_info)
        textPaint.color = Color.BLACK
        textPaint.style = Paint.Style.FILL

        // outlineTextPaint keeps its field-initializer instance and is configured in place;
        // drawOutlinedText draws with its 4dp white stroke first, so the black fill lands on top
        // of a halo.
        outlineTextPaint.isAntiAlias = true
        outlineTextPaint.textSize = resources.getDimension(R.dimen.textsize_info)
        outlineTextPaint.color = Color.WHITE
        outlineTextPaint.style = Paint.Style.STROKE
        outlineTextPaint.strokeWidth = dpToPx(4)

        multiTextPaint = TextPaint()
        multiTextPaint.isAntiAlias = true
        multiTextPaint.color = Color.BLACK
        multiTextPaint.textSize = resources.getDimension(R.dimen.textsize_small)

        activity = context as ScreenActivity
    }

    open fun onHide() {
    }

    open fun onShow() {
    }

    open fun updateControls() {
    }

    var statusBarLightColor = true
    var navigationBarLightColor = true
    var autoFillBackground = true

    open fun setTitleText(resId: Int) {
        findViewById<TextView>(R.id.textview_title)?.setText(resId)
    }

    open fun setTitleText(title: String) {
        findViewById<TextView>(R.id.textview_title)?.text = title
    }

    /**
     * Subclasses overriding this should call super first: it captures canvas and, when
     * autoFillBackground is true, switches the shared paint to FILL in black or white and leaves
     * it that way, so later stroke drawing cannot rely on the style set in init.
     */
    public override fun onDraw(canvas: Canvas) {
        this@BaseOverlayView.canvas = canvas

        if (!autoFillBackground) return

        // Night mode is read from the current configuration on every draw, so a change shows at
        // the next invalidate without rebuilding the view.
        val isNight = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        if (isNight) {
            paint.apply {
                style = Paint.Style.FILL
                color = Color.BLACK
            }
        } else {
            paint.apply {
                style = Paint.Style.FILL
                color = Color.WHITE
            }
        }

        // rect comes from onSizeChanged; before the first size change it is an empty Rect and
        // nothing visible is filled.
        canvas.drawRect(rect, paint)
    }

    /**
     * Centres the glyphs' ink box rather than the baseline origin: subtracting bounds.left and
     * bounds.bottom cancels their offsets. Example: rc 0..200 on both axes, with bounds left 2,
     * width 60, top -40 and bottom 0, gives x = 100 - 30 - 2 = 68 and y = 100 + 20 - 0 = 120, so
     * the ink spans 70..130 across and 80..120 down.
     */
    fun drawCenteredText(canvas: Canvas, text: String, rc: Rect) {
        textPaint.textAlign = Paint.Align.LEFT
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)
        val x = rc.centerX() - bounds.width() / 2.0f - bounds.left
        val y = rc.centerY() + bounds.height() / 2.0f - bounds.bottom
        canvas.drawText(text, x, y, textPaint)
    }

    /**
     * The resource must be a bitmap drawable or the cast throws. Taking the larger scale makes the
     * image cover rect and overflow on the other axis: a 100x50 bitmap in a 200x200 rect gets
     * scaleX 2, scaleY 4 and scale 4, so its bounds are x -100..300 and y 0..200.
     */
    fun drawCenteredBitmap(canvas: Canvas, resId: Int, rect: Rect) {
        val drawable = context.getDrawable(resId) as BitmapDrawable
        val height = drawable.bitmap.height
        val width = drawable.bitmap.width
        // Scale so the bitmap covers the whole target rect
        val scaleX = rect.width() / width.toFloat()
        val scaleY = rect.height() / height.toFloat()
        val scale = if (scaleX > scaleY) scaleX else scaleY
        val x = rect.centerX().toFloat() - width / 2.0f * scale
        val x2 = rect.centerX().toFloat() + width / 2.0f * scale
        val y = rect.centerY().toFloat() - height / 2.0f * scale
        val y2 = rect.centerY().toFloat() + height / 2.0f * scale
        drawable.setBounds(toRect(x, y, x2, y2))
        drawable.draw(canvas)
    }

    /**
     * StaticLayout wraps the text to the area's width. Vertical centring treats the ink height of
     * the whole string as one line's height, multiplies it by the layout's line count, then lifts
     * the block a further 3dp.
     */
    fun drawMultilineText(canvas: Canvas, text: String, area: RectF, align: Layout.Alignment) {
        val textLayout = StaticLayout(
            text,
            multiTextPaint,
            area.width().toInt(),
            align,
            1.0f,
            0.0f,
            false
        )

        // save and restore keep the translate local, so later drawing on the same canvas keeps its
        // original origin.
        canvas.save()

        val bounds = Rect()
        multiTextPaint.getTextBounds(text, 0, text.length, bounds)
        val lineHeight = bounds.height().toFloat()
        val lines = textLayout.lineCount
        val textHeight = lineHeight * lines

        val y = area.centerY() - textHeight / 2
        canvas.translate(
            area.left,
            y - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics).toInt()
        )
        textLayout.draw(canvas)

        canvas.restore()
    }

    /**
     * Sets textSize on both shared text paints and leaves it there, so a later drawCenteredText
     * draws at this size instead of the init size. The outline is drawn first so the fill lands on
     * top, and each pass is measured with its own paint.
     */
    fun drawOutlinedText(canvas: Canvas, text: String, rect: Rect, textSize: Float) {
        textPaint.textAlign = Paint.Align.LEFT
        outlineTextPaint.textAlign = Paint.Align.LEFT

        textPaint.textSize = textSize
        outlineTextPaint.textSize = textSize

        val bounds = Rect()
        outlineTextPaint.getTextBounds(text, 0, text.length, bounds)
        val x = rect.centerX() - bounds.width() / 2.0f - bounds.left
        val y = rect.centerY() + bounds.height() / 2.0f - bounds.bottom
        canvas.drawText(text, x, y, outlineTextPaint)

        textPaint.getTextBounds(text, 0, text.length, bounds)
        val x2 = rect.centerX() - bounds.width() / 2.0f - bounds.left
        val y2 = rect.centerY() + bounds.height() / 2.0f - bounds.bottom
        canvas.drawText(text, x2, y2, textPaint)
    }

    /**
     * Resolves against the activity's theme, so theme-dependent colour resources follow the
     * current theme.
     */
    fun getColorRes(@ColorRes resId: Int): Int {
        return resources.getColor(resId, activity.theme)
    }

    fun getDimensionPx(@DimenRes dimenId: Int): Float {
        return resources.getDimension(dimenId)
    }

    fun colorRes(@ColorRes resId: Int): Int = getColorRes(resId)

    fun dimensionPx(@DimenRes dimenId: Int): Float = getDimensionPx(dimenId)

    fun stringSafe(resId: Int): String = getStringSafe(resId)

    /**
     * Example: 4dp at density 2 gives 8f; the result is not rounded.
     */
    fun dpToPx(value: Int): Float {
        val metrics = resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), metrics)
    }

    /**
     * On any failure, such as an unknown id, the exception is logged and an empty string is
     * returned instead of throwing.
     */
    fun getStringSafe(resId: Int): String {
        try {
            return resources.getString(resId)
        } catch (e: Exception) {
            e.log()
        }
        return ""
    }

    /**
     * Writes false under the same simple-name key that isPrefEnabled reads with a default of true.
     */
    fun resetShownFlag() {
        val editor = AppPrefs.get().editor
        editor.putBoolean(this::class.simpleName!!, false)
        AppPrefs.get().editor.commit()
    }

    // Whether refusing this page's permission closes the activity.
    var finishWhenDenied = false

    fun setFinishWhenNotGranted(finish: Boolean) {
        finishWhenDenied = finish
    }

    /**
     * Final, so every subclass gets the same bounds bookkeeping. The posted calls run after the
     * current pass, by which time rect and rectf below already hold the new size.
     */
    public final override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        post { requestLayout() }
        // Lays out the page's controls for the new size once it is in place, as a rotation change
        // does through cmd_update_control.
        post { updateControls() }

        // New objects replace the old ones, so a reference a subclass kept to the previous rect
        // still holds the old bounds.
        rect = Rect(0, 0, w, h)
        rectf = RectF(0f, 0f, w.toFloat(), h.toFloat())
    }

    companion object {
        const val DEFAULT_FLAG = 0

        /**
         * Positions a view by absolute edges using the left and top margins, turning right and
         * bottom into width and height: left 10 and right 50 give width 40. It throws if
         * layoutParams is null or not a MarginLayoutParams, and it resets the right and bottom
         * margins to 0.
         */
        fun View.setViewBounds(left: Int, top: Int, right: Int, bottom: Int) {
            val lp = layoutParams as ViewGroup.MarginLayoutParams
            lp.setMargins(left, top, 0, 0)
            lp.width = right - left
            lp.height = bottom - top
            layoutParams = lp
            requestLayout()
        }

        fun Paint.setStrokeStyle(strokeWidth: Float) {
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
        }

        fun Paint.setFillStyle() {
            style = Paint.Style.FILL
        }

        /**
         * Lets Int or Double coordinates be passed. Calls with all-Float arguments resolve to
         * Canvas's own drawLine instead, since members win over extensions.
         */
        fun Canvas.drawLine(startX: Number, startY: Number, stopX: Number, stopY: Number, paint: Paint) {
            drawLine(startX.toFloatOrZero(), startY.toFloatOrZero(), stopX.toFloatOrZero(), stopY.toFloatOrZero(), paint)
        }

        /**
         * Each extension compiles to a static method with its receiver as the first parameter,
         * which would clash with a same-named plain wrapper taking the same parameters, so the
         * wrappers get distinct JVM names.
         */
        @JvmName("setViewBoundsOf")
        fun setViewBounds(view: View, left: Int, top: Int, right: Int, bottom: Int) = view.setViewBounds(left, top, right, bottom)

        @JvmName("setStrokeStyleOf")
        fun setStrokeStyle(paint: Paint, strokeWidth: Float) = paint.setStrokeStyle(strokeWidth)

        @JvmName("setFillStyleOf")
        fun setFillStyle(paint: Paint) = paint.setFillStyle()

        @JvmName("drawLineOn")
        fun drawLine(canvas: Canvas, startX: Number, startY: Number, stopX: Number, stopY: Number, paint: Paint) =
            canvas.drawLine(startX, startY, stopX, stopY, paint)

        fun applyStroke(paint: Paint, strokeWidth: Float) = paint.setStrokeStyle(strokeWidth)

        fun applyFill(paint: Paint) = paint.setFillStyle()

        fun rect(left: Number, top: Number, right: Number, bottom: Number): Rect = toRect(left, top, right, bottom)

        fun toRect(left: Number, top: Number, right: Number, bottom: Number): Rect {
            return Rect(left.toIntOrZero(), top.toIntOrZero(), right.toIntOrZero(), bottom.toIntOrZero())
        }

        /**
         * Only Int, Double and Float are converted; Long, Short, Byte and any other Number yield
         * 0. Double and Float truncate toward zero, so 2.9 gives 2 and -2.9 gives -2.
         */
        fun Number.toIntOrZero(): Int = when(this) {
            is Int -> this
            is Double -> this.toInt()
            is Float -> this.toInt()
            else -> 0
        }

        /**
         * Uses the same mapping for floats: Long and other unlisted Number types yield 0f, so 5L
         * becomes 0f.
         */
        fun Number.toFloatOrZero(): Float = when(this) {
            is Float -> this
            is Int -> this.toFloat()
            is Double -> this.toFloat()
            else -> 0f
        }
    }
}
