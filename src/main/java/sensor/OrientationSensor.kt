/*
 * Turns raw sensor events into pitch and roll in degrees for the current display rotation and
 * hands them to an OrientationListener. A rotation vector event becomes a rotation matrix
 * directly. An accelerometer event is combined with the last stored magnetic reading through
 * getRotationMatrix. Both routes end in updateOrientation, which remaps the matrix to the rotation
 * field and converts radians to degrees. On the accelerometer route it also smooths the values,
 * and it reports them together with the per-sensor accuracies kept by onAccuracyChanged. rotation
 * is read on every update, so a change to it applies from the next event.
 */
package sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.core.MathUtil
import filter.SmoothingFilter
import kotlin.math.acos

class OrientationSensor(context: Context) : SensorEventListener {
    /**
     * Four filters, indexed 0 to 3 for tilt azimuth, azimuth, pitch and roll, created in init.
     */
    private val filters: MutableList<SmoothingFilter>
    var listener: OrientationListener? = null

    /**
     * Display rotation 0 to 3; any other value falls to the default axis pair in each branch.
     */
    var rotation: Int = 0

    var magneticAccuracy: Int = 0

    private var accelerometerAccuracy: Int = 0

    private var rotationAccuracy: Int = 0

    var sensorManager: SensorManager? = null
        private set

    var rotationSensor: Sensor? = null
        private set

    var helper: SensorHelper? = null
        private set

    /**
     * Latest magnetic field vector, overwritten by every magnetic event and read by the next
     * accelerometer event.
     */
    private val magneticValues: FloatArray

    /**
     * Latest accelerometer vector; only its first three values are kept.
     */
    private val gravityValues: FloatArray

    private fun updateOrientation(isRotationVector: Boolean, rotationMatrix: FloatArray) {
        try {
            // Row-major 3x3 matrix, the same layout getRotationMatrix and
            // getRotationMatrixFromVector produce.
            val remapped = FloatArray(9)
            var current = this.rotation
            val axisX: Int
            val axisY: Int
            // Remap the device axes to the current display rotation
            if (current == 0) {
                axisX = 1
                axisY = 3
            } else if (current == 1) {
                axisX = 131
                axisY = 1
            } else if (current == 2) {
                axisX = 129
                axisY = 131
            } else if (current == 3) {
                axisX = 3
                axisY = 129
            } else {
                axisX = 1
                axisY = 2
            }
            SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remapped)
            val orientation = FloatArray(3)
            // Fills orientation with azimuth, pitch and roll in radians, in that order.
            SensorManager.getOrientation(remapped, orientation)
            val tiltRemapped = FloatArray(9)
            // Angle between the device Z axis and the vertical, in degrees
            val tilt = acos(rotationMatrix[8].toDouble()).toFloat() * 57.29578f
            val tiltAxisX: Int
            val tiltAxisY: Int
            current = this.rotation
            // The tilt selects a set of axis pairs. If rotationMatrix[8] is 1, acos gives 0° and
            // the first set is used. If it is -1, the tilt is 180° and the second set is used. If
            // it is 0.5, the tilt is 60° and the third set is used.
            if (tilt < 25.0f) {
                if (current == 0) {
                    tiltAxisX = 1
                    tiltAxisY = 2
                } else if (current == 1) {
                    tiltAxisX = 130
                    tiltAxisY = 1
                } else if (current == 2) {
                    tiltAxisX = 129
                    tiltAxisY = 130
                } else if (current == 3) {
                    tiltAxisX = 2
                    tiltAxisY = 129
                } else {
                    tiltAxisX = 1
                    tiltAxisY = 2
                }
            } else if (tilt > 155.0f) {
                if (current == 0) {
                    tiltAxisX = 1
                    tiltAxisY = 130
                } else if (current == 1) {
                    tiltAxisX = 2
                    tiltAxisY = 1
                } else if (current == 2) {
                    tiltAxisX = 129
                    tiltAxisY = 130
                } else if (current == 3) {
                    tiltAxisX = 130
                    tiltAxisY = 129
                } else {
                    tiltAxisX = 1
                    tiltAxisY = 2
                }
            } else {
                // Between 25° and 155° the pairs equal the first remap, so tiltOrientation matches
                // orientation.
                if (current == 0) {
                    tiltAxisX = 1
                    tiltAxisY = 3
                } else if (current == 1) {
                    tiltAxisX = 131
                    tiltAxisY = 1
                } else if (current == 2) {
                    tiltAxisX = 129
                    tiltAxisY = 131
                } else if (current == 3) {
                    tiltAxisX = 3
                    tiltAxisY = 129
                } else {
                    tiltAxisX = 1
                    tiltAxisY = 2
                }
            }
            SensorManager.remapCoordinateSystem(rotationMatrix, tiltAxisX, tiltAxisY, tiltRemapped)
            val tiltOrientation = FloatArray(3)
            SensorManager.getOrientation(tiltRemapped, tiltOrientation)
            val tiltAzimuth = tiltOrientation[0] * 57.29578f
            val azimuth = orientation[0] * 57.29578f
            var pitch = orientation[1] * 57.29578f
            // Roll is negated: orientation[2] = 0.1 rad gives about -5.73°.
            var roll = orientation[2] * -57.29578f
            // Rotation vector readings are passed on unsmoothed. On the accelerometer route, pitch
            // and roll are replaced by their filters' output.
            if (!isRotationVector) {
                this.filters[0].smooth(tiltAzimuth)
                this.filters[1].smooth(azimuth)
                pitch = this.filters[2].smooth(pitch)
                roll = this.filters[3].smooth(roll)
            }
            // The listener is read once into a local, so a concurrent reassignment cannot change
            // it between the null check and the call.
            val listener = this.listener
            if (listener != null) {
                listener.onSensorUpdate(
                    isRotationVector,
                    pitch,
                    roll,
                    this.rotation,
                    this.magneticAccuracy,
                    this.accelerometerAccuracy,
                    this.rotationAccuracy
                )
            }
        } catch (ex: Exception) {
            // A failed update is logged and dropped, so the listener hears nothing for that event.
            MathUtil.logError(ex)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        try {
            // Each accuracy is stored per sensor type and only reaches the listener with the next
            // orientation update.
            when (sensor.type) {
                Sensor.TYPE_MAGNETIC_FIELD -> {
                    this.magneticAccuracy = accuracy
                }
                Sensor.TYPE_ACCELEROMETER -> {
                    this.accelerometerAccuracy = accuracy
                }
                Sensor.TYPE_ROTATION_VECTOR -> {
                    this.rotationAccuracy = accuracy
                }
            }
            listener!!

            MathUtil.logInfo("accuracy changed: " + sensor.type + ", " + accuracy)
        } catch (ex: Exception) {
            MathUtil.logError(ex)
        }
    }

    override fun onSensorChanged(sensorEvent: SensorEvent) {
        val values: FloatArray
        val gravity: FloatArray
        val type = sensorEvent.sensor.type
        val magnetic = this.magneticValues
        // Other sensor types are ignored.
        if (type != Sensor.TYPE_ACCELEROMETER) {
            if (type != Sensor.TYPE_MAGNETIC_FIELD) {
                if (type == Sensor.TYPE_ROTATION_VECTOR) {
                    try {
                        val matrix = FloatArray(9)
                        // Converts the rotation vector into the same 9-element matrix form the
                        // accelerometer route builds.
                        SensorManager.getRotationMatrixFromVector(matrix, sensorEvent.values)
                        updateOrientation(true, matrix)
                        return
                    } catch (ex: Exception) {
                        MathUtil.logError(ex)
                        return
                    }
                }
                return
            }
            // Only the magnetic reading is stored; no update is sent until the next accelerometer
            // event.
            System.arraycopy(sensorEvent.values, 0, magnetic, 0, 3)
            return
        }
        values = sensorEvent.values
        gravity = this.gravityValues
        System.arraycopy(values, 0, gravity, 0, 3)
        if (magnetic != null) {
            try {
                val matrix = FloatArray(9)
                // getRotationMatrix returns false when it cannot build a matrix, for example in
                // free fall; no update is sent then.
                if (SensorManager.getRotationMatrix(matrix, null, gravity, magnetic)) {
                    updateOrientation(false, matrix)
                }
            } catch (ex: Exception) {
                MathUtil.logError(ex)
            }
        }
    }

    init {
        magneticValues = FloatArray(3)
        gravityValues = FloatArray(3)
        this.filters = ArrayList()
        rotation = 0
        try {
            this.sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // Null on devices without a rotation vector sensor.
            this.rotationSensor = this.sensorManager!!.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            this.helper = SensorHelper(this, context)
            for (i in 1..4) {
                this.filters.add(SmoothingFilter())
            }
        } catch (ex: Exception) {
            MathUtil.logError(ex)
        }
    }
}
