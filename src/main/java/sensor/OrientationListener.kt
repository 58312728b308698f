package sensor

/**
 * Receives OrientationSensor's readings: pitch and roll in degrees, the display rotation 0..3 and
 * the sensors' accuracies.
 */
interface OrientationListener {
    fun onSensorUpdate(isRotationVector: Boolean, pitch: Float, roll: Float, rotation: Int, magneticAccuracy: Int, accelerometerAccuracy: Int, rotationAccuracy: Int)
}
