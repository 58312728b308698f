/*
 * Provides logging at debug, info, warning and error level, all under TAG, and degree–radian
 * conversions, some offered under two spellings.
 */
package app.core

import android.util.Log

object MathUtil {
    const val TAG = "LaserLevel"

    @JvmStatic
    fun log(format: String, vararg args: Any?) {
        // With no arguments the format is logged as is, so a bare % in it cannot make
        // String.format throw.
        Log.d(TAG, if (args.isEmpty()) format else String.format(format, *args))
    }

    @JvmStatic
    fun debug(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun logInfo(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun logError(t: Throwable) {
        Log.e(TAG, t.toString(), t)
    }

    @JvmStatic
    fun logException(e: Throwable) {
        Log.w(TAG, e.toString(), e)
    }

    /** Degrees to radians. */
    @JvmStatic
    fun toRadians(degrees: Float): Double = Math.toRadians(degrees.toDouble())

    @JvmStatic
    fun toRadian(degrees: Float): Double = toRadians(degrees)

    /** Radians to degrees. */
    @JvmStatic
    fun toDegrees(radians: Double): Float = Math.toDegrees(radians).toFloat()

    @JvmStatic
    fun toDegree(radians: Double): Float = toDegrees(radians)

    /**
     * Uses the identity hash, so an overridden hashCode does not change the result.
     */
    @JvmStatic
    fun hexHash(obj: Any): String = Integer.toHexString(System.identityHashCode(obj))
}
