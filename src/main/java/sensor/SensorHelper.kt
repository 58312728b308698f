package sensor

import android.content.Context
import android.view.OrientationEventListener

/**
 * Sets the sensor's rotation to the device's quarter turn 0..3 from the orientation events,
 * ignoring unknown readings.
 */
class SensorHelper(private val sensor: OrientationSensor, context: Context) : OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) return
        sensor.rotation = (orientation + 45) / 90 % 4
    }
}
