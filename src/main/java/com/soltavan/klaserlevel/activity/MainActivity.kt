/*
 * Hosts the level and protractor tools as a stack of overlay views, starting from a tool picker,
 * and turns menu and button ids into stack changes, captures and settings writes. Orientation
 * readings arrive through onSensorUpdate, which stores pitch, roll and display rotation in the
 * shared app config for the views to read. onResume registers this activity as the sensor listener
 * and onPause unregisters it, so readings flow only while the screen is in front. onResume also
 * raises the permission overlay when the first default permission is missing, and it counts
 * resumes to show the rate prompt on every eighth one. handleMenuItem is the single dispatch
 * point, and several of its branches call it again with other ids.
 */
package com.soltavan.klaserlevel.activity

import android.animation.ObjectAnimator
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager

import contract.ResultContract

import com.soltavan.klaserlevel.R
import com.soltavan.klaserlevel.app.App

import app.screen.RateRunnable
import app.screen.SaveCaptureTask
import app.screen.ScreenActivity
import app.core.Logger
import app.overlay.AboutView
import app.overlay.BaseOverlayView
import app.overlay.CameraXView
import app.overlay.PermissionOverlayView
import app.protractor.CalibrationView
import app.protractor.HalfProtractorView
import app.protractor.LaserLevelView
import app.protractor.LineProtractorView
import app.protractor.MenuView
import app.protractor.ProtractorView
import app.protractor.ToolSelectView
import app.protractor.WeightProtractorView
import app.GuideLine
import sensor.OrientationListener
import sensor.OrientationSensor
import callback.PermissionResultCallback
import app.config.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ScreenActivity(), OrientationListener {
    /**
     * Created in onCreate, before the first onResume registers it with the sensor manager and
     * before onPause unregisters it.
     */
    lateinit var azimuthListener: OrientationSensor

    /**
     * Grant results are passed to this callback only when their request code matches its
     * requestCode; btn_allow sends its request with that same code.
     */
    val permissionCallback = PermissionResultCallback(19, this)

    /**
     * Only pitch, roll and rotation are used; the three accuracy arguments are ignored.
     */
    override fun onSensorUpdate(isRotationVector: Boolean, pitch: Float, roll: Float, rotation: Int, magneticAccuracy: Int, accelerometerAccuracy: Int, rotationAccuracy: Int) {
        // Without a rotation sensor, every update is accepted whatever its source.
        if (AppConfig.app().hasRotationSensor) {
            // With a rotation sensor present, updates whose source differs from
            // PREF_ROTATION_VECTOR (default true) are dropped, so only one source drives the
            // readings.
            if (AppConfig.app().settings.getBoolean("PREF_ROTATION_VECTOR", true) != isRotationVector) {
                return
            }
        }
        // Pitch and roll are stored before the rotation check, so the updateControls call made
        // below already sees the new angles.
        AppConfig.app().pitch = pitch
        AppConfig.app().roll = roll
        // A display rotation change routes to cmd_update_control, which calls updateControls() on
        // the top view.
        if (AppConfig.app().rotation != rotation) {
            AppConfig.app().rotation = rotation
            handleMenuItem(R.id.cmd_update_control)
        }
        // Outside view mode 3, pitch is held at 1 or more.
        if (AppConfig.app().settings.getInt("PREF_VIEW_MODE", 0) != 3 && AppConfig.app().pitch < 1) AppConfig.app().pitch = 1f
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen-capture layout is used only when the app is debuggable and screen-capture
        // mode is on.
        if (AppConfig.app().debuggable && AppConfig.app().isScreenCaptureMode()) {
            setContentView(R.layout.activity_main_screencapture)
        } else {
            setContentView(R.layout.activity_main)
        }

        measureScreen()
        // rootLayout must be set before the first pushView, because onResume and handleMenuItem
        // read the overlay stack from its children.
        rootLayout = findViewById(R.id.layout_body)
        // The tool selection view is the first view pushed.
        pushView(ToolSelectView(this))
        BackPressedDispatcher.addCallback(this, backPressedCallback)
        autoRefresh = true
        // FLAG_LAYOUT_NO_LIMITS with a transparent status bar lets content draw under the system
        // bars; onResume calls applyWindowInsets after it adds the permission overlay.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        window.statusBarColor = Color.TRANSPARENT
        azimuthListener = OrientationSensor(applicationContext)
        // btn_reset runs this same initialization again.
        App.init()
    }

    public override fun onPause() {
        super.onPause()
        // Undoes the registration made in onResume. Clearing listener lets the next onResume
        // register again. Any failure, such as a null manager or helper at the !!, is only logged,
        // and the top view still gets onHide.
        val sensor = azimuthListener
        try {
            sensor.sensorManager!!.unregisterListener(sensor)
            sensor.listener = null
            sensor.helper!!.disable()
        } catch (ex: Exception) {
            Logger.logException(ex)
        }
        getTopView()?.onHide()
    }

    public override fun onResume() {
        super.onResume()
        getTopView()?.onShow()
        // Only the first entry of DEFAULT_PERMISSIONS is checked.
        val permissions = PermissionOverlayView.DEFAULT_PERMISSIONS
        if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // The same array instance is stored, so btn_allow can match it by identity.
            this.permissions = permissions
            pushView(PermissionOverlayView(this, permissions))
            // Bring overlays to the front in order of their z-order, highest last
            for (t in 3 downTo 1) {
                // Because t counts down from 3, views with zorder 3 are raised first and views
                // with zorder 1 last, so zorder 1 ends frontmost; views with any other zorder are
                // not moved.
                var i = rootLayout.childCount - 1
                while (i >= 0) {
                    if (rootLayout.getChildAt(i) is BaseOverlayView) {
                        val chk = rootLayout.getChildAt(i) as BaseOverlayView
                        if (chk.zorder == t) chk.bringToFront()
                    }
                    i--
                }
            }
            applyWindowInsets()
        }
        Logger.logDebug("showRateCount:%d", settings.settings.getInt("PREF_SHOW_RATE_COUNT", 0))
        // A stored count of -1 turns the prompt off. Otherwise the count goes up on each resume,
        // and the rate runnable is posted when the new value is a multiple of 8, for example on
        // the 8th and 16th resumes starting from 0.
        if (settings.settings.getInt("PREF_SHOW_RATE_COUNT", 0) != -1
        ) {
            settings.saveShowRateCount(settings.settings.getInt("PREF_SHOW_RATE_COUNT", 0) + 1)
            Logger.logDebug("RateCountMod:%d", 8)
            if (settings.settings.getInt("PREF_SHOW_RATE_COUNT", 0) % 8 == 0) {
                val showRateRunnable = RateRunnable(this, 0)
                // Posting defers the prompt until after onResume has returned.
                Handler(Looper.getMainLooper()).post(showRateRunnable)
            }
        }
        val sensorListener = azimuthListener
        val manager = sensorListener.sensorManager
        try {
            // Already registered to this activity, so the listener is not registered twice.
            // onPause clears listener, which lets the next resume register again.
            if (sensorListener.listener === this) return
            sensorListener.listener = this
            // Accelerometer and magnetic field are registered at UI rate. If either call throws,
            // the method returns without registering the rotation sensor or enabling the helper.
            manager!!.registerListener(
                sensorListener,
                manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI
            )
            manager.registerListener(
                sensorListener,
                manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI
            )
        } catch (ex: Exception) {
            Logger.logException(ex)
            return
        }

        // The rotation sensor is registered only when one is present; helper.enable runs either
        // way.
        val rotationSensor = sensorListener.rotationSensor
        try {
            if (rotationSensor != null) manager!!.registerListener(
                sensorListener,
                rotationSensor,
                SensorManager.SENSOR_DELAY_UI
            )
            sensorListener.helper!!.enable()
        } catch (ex: Exception) {
            Logger.logException(ex)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Grant results go through ResultContract(0).parseResult before reaching the callback;
        // other request codes are ignored.
        if (requestCode == permissionCallback.requestCode) permissionCallback.onActivityResult(ResultContract(0).parseResult(grantResults))
    }

    /**
     * Returns true for each id it handles and false otherwise. cmd_hide, cmd_show and
     * cmd_invalidate act only when a top view exists; without one they reach the chain below,
     * which has no branch for them, so they return false.
     */
    override fun handleMenuItem(itemId: Int): Boolean {
        val top = getTopView()
        if (top != null) {
            when (itemId) {
                R.id.cmd_hide -> {
                    top.visibility = View.GONE
                    return true
                }
                R.id.cmd_show -> {
                    top.visibility = View.VISIBLE
                    return true
                }
                R.id.cmd_invalidate -> {
                    top.postInvalidate()
                    return true
                }
            }
        }
        // Back pops the top overlay only when it is a stackable BaseOverlayView; any other last
        // child closes the activity.
        return if (itemId == R.id.btn_back) {
            val last = rootLayout.getChildAt(rootLayout.childCount - 1)
            if (last is BaseOverlayView && last.stackable) {
                removeTopView()
            } else {
                finish()
            }
            true
        } else if (itemId == R.id.pref_rate) {
            showRateDialog()
            true
        } else if (itemId == R.id.pref_about) {
            val title = getString(R.string.about)
            var about = ""
            try {
                // From API 33 the PackageInfoFlags overload is used; older versions take the int
                // flags form.
                val pInfo: PackageInfo = if (Build.VERSION.SDK_INT >= 33) {
                    packageManager.getPackageInfo(
                        packageName,
                        PackageManager.PackageInfoFlags.of(0)
                    )
                } else {
                    packageManager.getPackageInfo(packageName, 0)
                }
                val version = pInfo.versionName
                // The about text is built in order from the version, homepage label, homepage URL,
                // warranty title and warranty content, joined by newlines.
                about =
                    """${getString(R.string.version) + "\n" + version}
""" +
                            """
${getString(R.string.homepage)}"""
                about =
                    """$about
${getString(R.string.url_homepage)}
"""
                about =
                    """$about
${getString(R.string.warranty)}"""
                about =
                    """$about
${getString(R.string.warranty_content)}"""
                pushView(AboutView(this, title, about))
            } catch (e: PackageManager.NameNotFoundException) {
                // A missing package is only logged and no about view is pushed, but the id still
                // counts as handled.
                Logger.logError(e.message)
            }
            true
        } else if (itemId == R.id.btn_menu) {
            val menuView = MenuView(this)
            // The menu starts one screen width off to the left and slides in to its layout
            // position over 200 ms.
            menuView.x = -AppConfig.app().screenWidth.toFloat()
            pushView(menuView)
            val animation =
                ObjectAnimator.ofFloat(menuView, "translationX", 0f)
            animation.duration = 200
            animation.start()
            true
        } else if (itemId == R.id.btn_back) {
            val last = rootLayout.getChildAt(rootLayout.childCount - 1)
            if (last is BaseOverlayView && last.stackable) {
                removeTopView()
            } else {
                finish()
            }
            true
        } else if (itemId == R.id.btn_capture) {
            // Without the camera view nothing is captured or saved, but the id is still reported
            // as handled.
            val camera = findViewById<CameraXView?>(R.id.view_camera)
            if (camera != null) {
                val bitmap = camera.previewView.bitmap
                // The preview frame is kept in levelImage, which cmd_save_capture later uses as
                // its background.
                AppConfig.app().levelImage = bitmap
                val resultBitmap =
                    Bitmap.createBitmap(AppConfig.app().screenWidth, AppConfig.app().screenHeight, Bitmap.Config.ARGB_8888)
                // Throws if no overlay is on the stack.
                val view: BaseOverlayView = getTopView()!!
                // The drawing cache is on only long enough to copy it, so the copied bitmap keeps
                // the overlay pixels after the cache is switched off.
                view.isDrawingCacheEnabled = true
                val layoutBitmap = Bitmap.createBitmap(view.drawingCache)
                view.isDrawingCacheEnabled = false
                // Draw the camera frame and the overlay onto one bitmap and save it
                val canvas = Canvas(resultBitmap)
                // The camera frame is drawn first and the overlay over it, both through
                // drawBitmapFit onto the screen-sized ARGB_8888 bitmap.
                ScreenActivity.drawBitmapFit(canvas, AppConfig.app().levelImage!!)
                ScreenActivity.drawBitmapFit(canvas, layoutBitmap)
                // The save runs on the IO dispatcher in a new scope, off the main thread; the
                // scope is not kept, so nothing here cancels it.
                val dispatcher = Dispatchers.IO
                // A Job is added only when the context has no element under Job.
                CoroutineScope(if (dispatcher.get(Job) == null) dispatcher.plus(Job(null)) else dispatcher).launch(
                    block = SaveCaptureTask(this, resultBitmap, null)
                )
            }
            true
        } else if (itemId == R.id.cmd_save_capture) {
            // Same composition as btn_capture but without reading the camera. levelImage must
            // already be set, for example by an earlier btn_capture, or the !! throws.
            val resultBitmap =
                Bitmap.createBitmap(AppConfig.app().screenWidth, AppConfig.app().screenHeight, Bitmap.Config.ARGB_8888)
            val view: BaseOverlayView = getTopView()!!
            view.isDrawingCacheEnabled = true
            val layoutBitmap = Bitmap.createBitmap(view.drawingCache)
            view.isDrawingCacheEnabled = false
            val canvas = Canvas(resultBitmap)
            ScreenActivity.drawBitmapFit(canvas, AppConfig.app().levelImage!!)
            ScreenActivity.drawBitmapFit(canvas, layoutBitmap)
            val dispatcher = Dispatchers.IO
            CoroutineScope(if (dispatcher.get(Job) == null) dispatcher.plus(Job(null)) else dispatcher).launch(
                block = SaveCaptureTask(this, resultBitmap, null)
            )
            true
        } else if (itemId == R.id.cmd_update_control) {
            // Also reached from onSensorUpdate when the display rotation changes.
            getTopView()?.updateControls()
            true
        } else if (itemId == R.id.tool_180_protractor) {
            pushView(HalfProtractorView(this))
            true
        } else if (itemId == R.id.tool_line_protractor) {
            pushView(LineProtractorView(this))
            true
        } else if (itemId == R.id.tool_laser_level) {
            pushView(LaserLevelView(this))
            true
        } else if (itemId == R.id.tool_weight_protractor) {
            pushView(WeightProtractorView(this))
            true
        } else if (itemId == R.id.tool_level_protractor) {
            pushView(ProtractorView(this))
            true
        } else if (itemId == R.id.btn_calib) {
            pushView(CalibrationView(this))
            true
        } else if (itemId == R.id.btn_add_h || itemId == R.id.btn_add_v) {
            // isH only picks the line's orientation; both coordinates are computed and stored
            // either way.
            val isH = itemId == R.id.btn_add_h
            // Each new line starts 25% in and is shifted by 6% per existing line. For example,
            // with 2 lines and screenHeight 1000, y = 250 + 120 = 370.
            val y = AppConfig.app().screenHeight * .25f + AppConfig.app().guideLines.size * AppConfig.app().screenHeight * .06f
            val x =
                AppConfig.app().screenWidth * .25f + AppConfig.app().guideLines.size * AppConfig.app().screenWidth * .06f
            AppConfig.app().guideLines.add(GuideLine(isH, PointF(x, y)))
            true
        } else if (itemId == R.id.btn_calib_reset || itemId == R.id.btn_cancel || itemId == R.id.btn_save) {
            // Reset stores 0 and save stores the current roll. Cancel writes nothing. All three
            // then leave through btn_back.
            if (itemId == R.id.btn_calib_reset) {
                val prefs = AppConfig.app()
                prefs.editor.putFloat("PREF_ROTATION_CALIB", 0f)
                prefs.editor.commit()
            } else if (itemId == R.id.btn_save) {
                val prefs = AppConfig.app()
                // Saving stores the roll read at this moment under PREF_ROTATION_CALIB.
                prefs.editor.putFloat("PREF_ROTATION_CALIB", AppConfig.app().roll)
                prefs.editor.commit()
            }
            handleMenuItem(R.id.btn_back)
            true
        } else if (itemId == R.id.btn_reset) {
            // Runs the same initialization that onCreate runs.
            App.init()
            true
        } else if (itemId == R.id.btn_left_right) {
            // Only redraws the protractor view; if no view has that id, the call is skipped.
            val view = findViewById<View>(R.id.view_protractor)
            view?.postInvalidate()
            true
        } else if (itemId == R.id.btn_allow) {
            // The request is sent only when permissions is the same array instance that onResume
            // assigned. Only its first entry is requested, and the result comes back through
            // onRequestPermissionsResult.
            if (permissions === PermissionOverlayView.DEFAULT_PERMISSIONS) requestPermissions(ResultContract(0).createInput(permissions!![0]), permissionCallback.requestCode)
            true
        } else {
            false
        }
    }

    companion object {
        const val INITIAL_FLAG = 0
    }
}
