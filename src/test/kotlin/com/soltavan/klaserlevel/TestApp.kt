package com.soltavan.klaserlevel

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.hardware.Sensor
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.soltavan.klaserlevel.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Starts MainActivity as the app does, and drives it as a user and the sensors would. */
object TestApp {
    fun start(grantCamera: Boolean = true): MainActivity {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (grantCamera) app.grantPermissions(Manifest.permission.CAMERA) else app.denyPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Clicks the view with this id on the top page. */
    fun click(activity: MainActivity, id: Int) {
        activity.getTopView()!!.findViewById<View>(id).performClick()
        idle()
    }

    fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    fun sensor(activity: MainActivity, type: Int, vararg values: Float) {
        activity.azimuthListener.onSensorChanged(
            SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build()
        )
        idle()
    }

    /** A gravity and a magnetic reading of a device held upright and rolled by degrees. */
    fun rollBy(activity: MainActivity, degrees: Double) {
        val r = Math.toRadians(degrees)
        sensor(activity, Sensor.TYPE_MAGNETIC_FIELD, 0f, -20f, -40f)
        sensor(activity, Sensor.TYPE_ACCELEROMETER, (9.81 * Math.sin(r)).toFloat(), (9.81 * Math.cos(r)).toFloat(), 1f)
    }

    /** Draws view and returns its readouts: the texts drawn with one decimal and a degree sign. */
    fun readouts(view: View): List<String> {
        val texts = ArrayList<String>()
        val canvas = object : Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts.add(text)
                super.drawText(text, x, y, paint)
            }
        }
        view.draw(canvas)
        return texts.filter { it.matches(Regex("-?[0-9]+\\.[0-9]°")) }.distinct()
    }
}
