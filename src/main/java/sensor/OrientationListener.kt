package sensor

/**
 * Receives OrientationSensor's readings: pitch (offsetX) and roll (offsetY) in degrees, the display
 * rotation 0..3 and the sensors' accuracies.
 */
interface OrientationListener {
    fun onSensorUpdate(isRotation: Boolean, offsetX: Float, offsetY: Float, displayMode: Int, dispX: Int, dispY: Int, extDispX: Int)
}
