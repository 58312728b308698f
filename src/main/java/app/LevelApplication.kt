/*
 * Holds app-wide state for the level screen: the latest pitch, roll and display rotation, screen
 * size and bar insets, calibration counters, and the "MARU_PREF" preferences. onCreate publishes
 * the instance, checks for a rotation vector sensor, opens the preferences and one shared editor,
 * and reads the debuggable flag. Several read-only properties and functions alias the same backing
 * value under other names: rotation, roll, the bar insets and the stored rotation calibration.
 * Because settings and editor are lateinit, every preference accessor depends on onCreate having
 * run first.
 */
package app

import android.app.Application
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import com.soltavan.klaserlevel.R
import compat.ScreenSize

/**
 * Abstract base for the app's Application; each live instance publishes itself as instance during
 * onCreate.
 */
abstract class LevelApplication : Application() {
    var debuggable: Boolean = false
        private set
    var hasRotationSensor: Boolean = false
    /**
     * Reading this before onCreate throws UninitializedPropertyAccessException, as do the
     * preference helpers below that use it.
     */
    lateinit var settings: SharedPreferences
        private set
    /**
     * One Editor shared by every writer, so pending edits from different callers go out together
     * on the next commit.
     */
    lateinit var editor: SharedPreferences.Editor
        private set
    var pitch: Float = 0f
    var roll: Float = 0f
    var rotation: Int = 0
    val screenSize: ScreenSize = ScreenSize()
    var calibrationState: Int = 0
    var targetOffsetX: Int = 0
    var screenHeight: Int = 0
    private val azimuthCorrection: MutableList<Any> = ArrayList()
    private val rollCorrection: MutableList<Any> = ArrayList()
    var tiltLimitX: Float = 45.0f
    var verticalViewAngle: Float = 45.0f
    var sampleCount: Int = 0
    var sampleIndex: Int = 0
    var levelImage: Bitmap? = null
        set(value) {
            field = value
        }
    var screenOrientation: Int = Configuration.ORIENTATION_PORTRAIT

    // Display width in px, set by ScreenActivity.measureScreen with screenHeight.
    var screenWidth: Int = 0

    // The display rotation 0..3, also read as orientation.
    val orientation: Int
        get() = rotation

    // The device roll in degrees, also read under these names.
    val calibAngle: Float
        get() = roll
    val lineAngle: Float
        get() = roll
    val angle: Float
        get() = roll

    // System bar insets in px.
    var statusBarHeight: Int = 0
    var navigationBarHeight: Int = 0
    val topMargin: Int
        get() = statusBarHeight
    val topInset: Int
        get() = statusBarHeight
    val bottomMargin: Int
        get() = navigationBarHeight

    val isDebuggable: Boolean
        get() = debuggable
    var horizontalViewAngle: Float = 0f
    val guideLines: MutableList<GuideLine> = ArrayList()

    fun baseRotation(): Float = getRotationCalibration()

    fun deviceAngle(): Float = getRotationCalibration()

    fun calibrationOffset(): Float = getRotationCalibration()

    /**
     * Returns 0.0f until a calibration has been saved; baseRotation, deviceAngle and
     * calibrationOffset all return this same value.
     */
    fun getRotationCalibration(): Float {
        return settings.getFloat("PREF_ROTATION_CALIB", 0.0f)
    }

    fun isScreenCaptureMode(): Boolean {
        return settings.getBoolean("PREF_IS_SCREEN_CAPTURE_MODE", false)
    }

    fun saveShowRateCount(count: Int) {
        editor.putInt("PREF_SHOW_RATE_COUNT", count)
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit()
    }

    override fun onCreate() {
        super.onCreate()
        // instance is assigned before any other setup, and stays null until onCreate has run.
        instance = this

        val sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // True only when the platform reports a default rotation vector sensor.
        hasRotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
        this.settings = getSharedPreferences("MARU_PREF", MODE_PRIVATE)
        this.editor = settings.edit()
        getString(R.string.azimuth_str).split("|")
        // Set from the manifest's debuggable flag in ApplicationInfo, not from a build setting.
        this.debuggable = (getApplicationInfo().flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    companion object {
        /**
         * Only the class itself can set this, and it does so in onCreate.
         */
        var instance: LevelApplication? = null
            private set
    }
}
