package plusbutton

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.widget.ActionButton
import com.soltavan.klaserlevel.R

/**
 * The add-line button: a plus beside the line it adds, horizontal for btn_add_h and vertical for
 * btn_add_v.
 */
class PlusButtonView(context: Context, id: Int, padding: Float) :
    ActionButton(context, id, 0, R.drawable.selector_background_button, padding) {
    private val linePaint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = padding
    }

    override fun drawIcon(canvas: Canvas) {
        val inset = padding * 3
        val cx = width / 2f
        val cy = height / 2f
        if (id == R.id.btn_add_h) {
            canvas.drawLine(inset, cy, width - inset, cy, linePaint)
        } else {
            canvas.drawLine(cx, inset, cx, height - inset, linePaint)
        }
        // The plus sits in the top-right quarter.
        val px = width * 0.72f
        val py = height * 0.28f
        val arm = width * 0.12f
        canvas.drawLine(px - arm, py, px + arm, py, linePaint)
        canvas.drawLine(px, py - arm, px, py + arm, linePaint)
    }
}
