package k1

import android.content.Context
import android.graphics.drawable.Drawable

object a_2 {
    /** The platform's drawable for id. */
    @JvmStatic
    fun b(context: Context, id: Int): Drawable? = context.getDrawable(id)
}
