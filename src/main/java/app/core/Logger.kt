/*
 * Routes logging through MathUtil, so every entry carries the tag MathUtil.TAG.
 */
package app.core

import android.util.Log

object Logger {
    @JvmStatic
    fun logException(e: Throwable) = MathUtil.logException(e)

    @JvmStatic
    fun logDebug(format: String, vararg args: Any?) = MathUtil.log(format, *args)

    /**
     * A null message is logged as "null".
     */
    @JvmStatic
    fun logError(message: String?) = Log.e(MathUtil.TAG, message.toString())
}
