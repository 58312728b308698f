package app.widget

import android.content.Context
import android.graphics.Canvas
import android.view.View
import app.config.AppConfig

/**
 * A round button that draws its icon over its background. With rotate set, the icon turns upright
 * by the display rotation; a checkable button flips checked on each click and then shows
 * checkedSrcId. Clicks go to the activity's onClick.
 */
open class ActionButton(
    context: Context,
    id: Int,
    srcId: Int,
    backgroundId: Int,
    val padding: Float,
    alpha: Int = 255
) : View(context) {
    var srcId = srcId
        set(value) {
            field = value
            invalidate()
        }
    var checkable = false
    var checked = false
        set(value) {
            field = value
            invalidate()
        }
    var checkedSrcId = 0
    var rotate = false

    init {
        this.id = id
        setBackgroundResource(backgroundId)
        background.mutate().alpha = alpha
        setOnClickListener(context as? OnClickListener)
    }

    @JvmName("setRotateUpright")
    fun setRotate(rotate: Boolean) {
        this.rotate = rotate
    }

    override fun performClick(): Boolean {
        if (checkable) checked = !checked
        return super.performClick()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        if (rotate) canvas.rotate(-AppConfig.getInstance().rotation * 90f, width / 2f, height / 2f)
        drawIcon(canvas)
        canvas.restore()
    }

    open fun drawIcon(canvas: Canvas) {
        val icon = context.getDrawable(if (checked && checkedSrcId != 0) checkedSrcId else srcId) ?: return
        icon.setBounds(padding.toInt(), padding.toInt(), width - padding.toInt(), height - padding.toInt())
        icon.draw(canvas)
    }
}
