/*
 * Runs an activity that keeps a stack of full-screen BaseOverlayView children in rootLayout, with
 * the last child on top. pushView and removeTopView keep onHide and onShow paired on the views
 * they cover or expose, then recolour the system bars from the new top view. onPause and onResume
 * pass hide and show to the top view and, when autoRefresh is set, stop or start a Timer that runs
 * RefreshTimerTask every 100 ms. measureScreen writes display size, bar heights, camera view
 * angles and target geometry into the shared settings. It also offers a rate dialog and a helper
 * that draws a bitmap scaled to a canvas height.
 */
package app.screen

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.RelativeLayout
import androidx.lifecycle.Lifecycle
import app.core.MathUtil
import app.overlay.BaseOverlayView
import base.BackPressedCallback
import base.BaseActivity
import com.soltavan.klaserlevel.R
import compat.LegacyWindowController
import compat.ModernWindowController
import compat.ScreenSize
import compat.SystemBarController
import java.util.Timer
import prefs.AppPrefs
import task.ClickTask

abstract class ScreenActivity : BaseActivity(), View.OnClickListener {

    @JvmField
    var permissions: Array<String>? = null

    /**
     * Shared preferences object that measureScreen fills in and the window code reads.
     */
    @JvmField
    val settings = AppPrefs.getSettings()

    @JvmField
    val backPressedCallback: BackPressedCallback = BackPressedCallback(this)

    /**
     * Every view-stack method reads this, so it must be assigned before any of them runs.
     */
    lateinit var rootLayout: RelativeLayout

    @JvmField
    var autoRefresh = false

    /**
     * Null whenever no timer is scheduled. Each path cancels and purges the old timer and then
     * clears this field.
     */
    @JvmField
    var refreshTimer: Timer? = null

    abstract fun handleMenuItem(itemId: Int): Boolean

    fun removeTopView() {
        MathUtil.log("removeTopChildView")

        if (rootLayout.childCount > 0) {
            val currentTopView = getTopView()

            if (currentTopView != null) {
                // The outgoing view gets onHide before it is removed, which mirrors pushView
                // calling onHide on the view it covers.
                currentTopView.onHide()

                rootLayout.removeView(currentTopView)

                val newTopView = getTopView()

                // The newly exposed view gets onShow only while resumed. Otherwise onResume calls
                // it later.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && newTopView != null) {
                    newTopView.onShow()
                }
            }
        }

        applyWindowInsets()
    }

    /**
     * Picks ModernWindowController on API 30 and above and LegacyWindowController below. It then
     * sets status bar and navigation bar icon lightness from the top view's two flags.
     */
    fun applyWindowInsets() {
        val controller: SystemBarController = if (Build.VERSION.SDK_INT >= 30) {
            ModernWindowController(window)
        } else {
            LegacyWindowController(window)
        }
        // Requires at least one child in rootLayout. Otherwise the !! throws.
        controller.setLightStatusBars(getTopView()!!.statusBarLightColor)

        val navCtrl: SystemBarController = if (Build.VERSION.SDK_INT >= 30) {
            ModernWindowController(window)
        } else {
            LegacyWindowController(window)
        }
        navCtrl.setLightNavigationBars(getTopView()!!.navigationBarLightColor)
    }

    override fun onClick(v: View) {
        MathUtil.log("onClick:%d", v.id)
        // runOnUiThread runs the task at once when called on the UI thread, and otherwise posts
        // it.
        runOnUiThread(ClickTask(this, v.id, v.tag, 6))
    }

    override fun onPause() {
        super.onPause()

        // Stopping the timer here keeps refresh tasks from running while the activity is paused.
        if (autoRefresh) {
            refreshTimer?.let { timer ->
                timer.cancel()
                timer.purge()
                refreshTimer = null
            }
        }

        getTopView()?.onHide()
    }

    override fun onResume() {
        super.onResume()

        getTopView()?.onShow()

        if (autoRefresh) {
            // Cancels any earlier timer first, so repeated resumes never leave two timers
            // scheduled through this field.
            refreshTimer?.let { timer ->
                timer.cancel()
                timer.purge()
                refreshTimer = null
            }

            val timerTask = RefreshTimerTask(this)
            refreshTimer = Timer()
            // A delay of 0 and a period of 100 ms run the task at once and then every 100 ms on
            // the Timer's own thread.
            refreshTimer!!.schedule(timerTask, 0, 100)
        }
    }

    fun pushView(overlayView: BaseOverlayView) {
        getTopView()?.onHide()
        // Each pushed view fills the layout.
        rootLayout.addView(overlayView, RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // When the activity is not yet resumed, onResume calls onShow on whichever view is on top
        // at that point.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            overlayView.onShow()
        }
        applyWindowInsets()
    }

    fun getTopView(): BaseOverlayView? {
        return if (rootLayout.childCount > 0) {
            // The last child draws on top. Every child must be a BaseOverlayView, or this cast
            // throws.
            rootLayout.getChildAt(rootLayout.childCount - 1) as BaseOverlayView
        } else null
    }

    /**
     * Returns -1 for an empty stack. Unlike getTopView it does no cast, so any child type works.
     */
    fun getTopViewId(): Int {
        return if (rootLayout.childCount > 0) {
            rootLayout.getChildAt(rootLayout.childCount - 1).id
        } else -1
    }

    fun measureScreen() {
        val display = windowManager.defaultDisplay
        val displaySize = Point()
        // getRealSize includes the areas under the system bars. The DisplayMetrics are only
        // logged.
        display.getRealSize(displaySize)

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        val screenSize: ScreenSize = settings.screenSize

        MathUtil.log("dpi = " + metrics.xdpi + " , " + metrics.ydpi + " , " + metrics.density)

        settings.screenOrientation = resources.configuration.orientation
        settings.screenWidth = displaySize.x
        // Stores the display width in screenWidth and the height in screenHeight, minus 500 px
        // in screen-capture mode.
        settings.screenHeight = displaySize.y - if (settings.isScreenCaptureMode()) 500 else 0
        MathUtil.log("Screen : %d, %d", displaySize.x, displaySize.y)

        var statusBarHeight = 0
        // Reads the status bar height only in portrait, and skips it when the app is both
        // debuggable and in capture mode. Any skipped case stores 0.
        if (settings.screenOrientation == Configuration.ORIENTATION_PORTRAIT && (!settings.isDebuggable || !settings.isScreenCaptureMode())) {
            // getIdentifier returns 0 when the resource is absent, which leaves the height at 0.
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                statusBarHeight = resources.getDimensionPixelSize(resourceId)
            }
        }
        settings.statusBarHeight = statusBarHeight

        var navigationBarHeight = 0
        // Unlike the status bar, the navigation bar height is read in any orientation.
        if (!settings.isDebuggable || !settings.isScreenCaptureMode()) {
            val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            if (resourceId > 0) {
                navigationBarHeight = resources.getDimensionPixelSize(resourceId)
            }
        }
        settings.navigationBarHeight = navigationBarHeight

        MathUtil.log("statusBarHeight " + settings.statusBarHeight + ", navigationBarHeight=" + navigationBarHeight)
        MathUtil.log("statusBarH=" + settings.statusBarHeight + " , navigationBarHeight = " + settings.navigationBarHeight)

        try {
            // Without camera permission, screenSize and targetOffsetX keep whatever values they
            // already held.
            if (checkSelfPermission(
                    android.Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val cam = Camera.open(0)

                if (cam != null) {
                    val cameraPreviewSize: Camera.Size? = cam.parameters.previewSize
                    MathUtil.log(
                        "camera preview:%d , %d",
                        cameraPreviewSize!!.width,
                        cameraPreviewSize.height
                    )

                    settings.horizontalViewAngle = cam.parameters.horizontalViewAngle
                    settings.verticalViewAngle = cam.parameters.verticalViewAngle
                    MathUtil.log(
                        "camera view angle: horizontal:%f, vertical:%f",
                        settings.horizontalViewAngle,
                        settings.verticalViewAngle
                    )

                    cam.release()

                    // screenHeight already leaves out the 500 px of screen-capture mode.
                    screenSize.height = settings.screenHeight
                    // Integer math scales the height by the preview's aspect ratio. For example,
                    // screenHeight 1920 with a 1280x720 preview gives 1920 * 720 / 1280 = 1080.
                    screenSize.width = screenSize.height * cameraPreviewSize.height / cameraPreviewSize.width
                    // Half the leftover width, used to centre the target. For example,
                    // screenWidth 1200 and width 1080 give an offset of 60.
                    settings.targetOffsetX =
                        (settings.screenWidth - screenSize.width) / 2
                    MathUtil.log(
                        "target: %d %d %d",
                        screenSize.width,
                        screenSize.height,
                        settings.targetOffsetX
                    )
                }
            }

            // Sits inside the try block, so an exception from the camera code skips this check and
            // leaves hasRotationSensor unchanged.
            settings.hasRotationSensor =
                (getSystemService(SENSOR_SERVICE) as SensorManager).getDefaultSensor(
                    Sensor.TYPE_ROTATION_VECTOR
                ) != null
            MathUtil.log("hasRotationSensor is " + settings.hasRotationSensor)
        } catch (e: Exception) {
            // On failure the target falls back to the whole screen with no horizontal offset.
            screenSize.height = settings.screenHeight
            screenSize.width = settings.screenWidth
            settings.targetOffsetX = 0
            MathUtil.logException(e)
        }
    }

    fun showRateDialog() {
        MathUtil.log("realShowRateDialog")
        // The dialog is not cancelable, so it closes only through one of its three buttons. The
        // positive and negative buttons share DialogClickListener, told apart by 0 and 1.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.rate_title)
        builder.setMessage(R.string.rate_comment)
        builder.setPositiveButton(
            R.string.rate,
            DialogClickListener(this, 0)
        )
        builder.setNegativeButton(
            R.string.no_thanks,
            DialogClickListener(this, 1)
        )
        builder.setNeutralButton(R.string.not_now, DialogNeutralListener())
        builder.setIcon(R.drawable.ic_star)
        builder.setCancelable(false)
        builder.show()
    }

    companion object {
        const val INVALID_ID = 0

        @JvmStatic
        fun drawBitmapFit(canvas: Canvas, bitmap: Bitmap) {
            try {
                val rw =
                    canvas.height * bitmap.width / bitmap.height
                val srcRect = Rect(0, 0, bitmap.width, bitmap.height)
                // Each half of rw is truncated, so an odd rw draws one pixel narrower.
                val desRect =
                    Rect(canvas.width / 2 - rw / 2, 0, canvas.width / 2 + rw / 2, canvas.height)

                val paintBg = Paint()
                paintBg.isAntiAlias = true
                canvas.drawBitmap(bitmap, srcRect, desRect, paintBg)
            } catch (e: Exception) {
                MathUtil.logException(e)
            }
        }
    }
}
