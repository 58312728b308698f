package filter

/**
 * A low-pass filter: each reading moves the smoothed value a fifth of the way toward it.
 */
class SmoothingFilter {
    private var value = 0f
    private var started = false

    fun smooth(x: Float): Float {
        value = if (started) value + (x - value) * 0.2f else x
        started = true
        return value
    }
}
