/*
 * Robolectric tests of the laser level tool from end to end. Sensor readings feed pitch and roll
 * into AppConfig, and the orientation helper sets the display rotation. LaserLevelView draws guide
 * lines at the roll less the stored calibration, turned by that rotation. Further tests cover the
 * tip, adding, dragging and resetting lines, the refresh timer, and the calibration page's save,
 * cancel and reset. TestApp starts MainActivity and injects sensor events and touches, and
 * openLaserLevel opens the tool from the tool list.
 */
package com.soltavan.klaserlevel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.view.MotionEvent
import app.GuideLine
import app.config.AppConfig
import app.protractor.CalibrationView
import app.protractor.LaserLevelView
import com.soltavan.klaserlevel.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaserLevelTest {
    private fun openLaserLevel(): Pair<MainActivity, LaserLevelView> {
        val activity = TestApp.start()
        TestApp.click(activity, R.id.tool_laser_level)
        // The laser level page must be the top view after its tool row is clicked, or the cast
        // fails.
        return activity to activity.getTopView() as LaserLevelView
    }

    /** Draws the view and returns the direction of the line from its centre to its end, in degrees. */
    private fun drawnAngle(view: LaserLevelView, line: GuideLine): Double {
        // Draws first, so that line.end reflects the latest reading; atan2 of dy and dx gives
        // degrees measured clockwise from the x axis, because screen y grows downward.
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        return Math.toDegrees(Math.atan2((line.end.y - line.center.y).toDouble(), (line.end.x - line.center.x).toDouble()))
    }

    /**
     * A tap at the top-left corner, far from the centred line, only dismisses the tip.
     */
    private fun dismissTip(view: LaserLevelView) = TestApp.touch(view, MotionEvent.ACTION_DOWN, 1f, 1f)

    @Test
    fun accelerometerAndMagneticReadingsArriveSmoothedAsPitchAndRoll() {
        val activity = TestApp.start()
        TestApp.rollBy(activity, 10.0)
        // Held upright with 1 m/s² of the gravity along z: pitched by atan(1 / 9.81).
        assertEquals(5.82f, AppConfig.app().pitch, 0.01f)
        assertEquals(10f, AppConfig.app().roll, 0.01f)
        // Each later reading moves the roll a fifth of the way: 10 + (-20 - 10) / 5.
        TestApp.rollBy(activity, -20.0)
        assertEquals(4f, AppConfig.app().roll, 0.01f)
    }

    @Test
    fun withARotationSensorOnlyThePreferredSourceCounts() {
        val activity = TestApp.start()
        AppConfig.app().hasRotationSensor = true
        TestApp.rollBy(activity, 10.0)
        // With a rotation sensor present and preferred, accelerometer readings are ignored and
        // roll stays 0.
        assertEquals(0f, AppConfig.app().roll, 0f)
        // A rotation vector for a device held upright (90 degrees about x), then rolled by 30
        // degrees about its own z axis: the quaternion product of the two turns.
        val a = Math.sin(Math.PI / 4).toFloat()
        val s = Math.sin(Math.toRadians(15.0)).toFloat()
        val k = Math.cos(Math.toRadians(15.0)).toFloat()
        TestApp.sensor(activity, Sensor.TYPE_ROTATION_VECTOR, k * a, -a * s, a * s, a * k)
        assertEquals(30f, AppConfig.app().roll, 0.01f)

        // With the preference off the accelerometer path counts again: the first reading after the
        // switch sets roll to 10 outright, not to a step from 30.
        AppConfig.app().editor.putBoolean("PREF_ROTATION_VECTOR", false).commit()
        TestApp.rollBy(activity, 10.0)
        assertEquals(10f, AppConfig.app().roll, 0.01f)
    }

    @Test
    fun theOrientationHelperSetsTheDisplayRotationAndARotationReLaysTheButtons() {
        val (activity, view) = openLaserLevel()
        val helper = activity.azimuthListener.helper!!
        // Each reading maps to (orientation + 45) / 90 % 4: 100 gives 145 / 90 = 1, 350 gives 395
        // / 90 = 4, which wraps to 0, and 260 gives 305 / 90 = 3; -1 is the unknown orientation
        // and leaves the rotation as it was.
        helper.onOrientationChanged(100)
        assertEquals(1, activity.azimuthListener.rotation)
        helper.onOrientationChanged(-1)
        assertEquals(1, activity.azimuthListener.rotation)
        helper.onOrientationChanged(350)
        assertEquals(0, activity.azimuthListener.rotation)
        helper.onOrientationChanged(260)
        assertEquals(3, activity.azimuthListener.rotation)

        // The next reading carries the new rotation; the moved button shows the page re-laid.
        view.resetBtn.layoutParams.width = 1
        TestApp.rollBy(activity, 0.0)
        assertEquals(3, AppConfig.app().rotation)
        assertEquals(view.btnW, view.resetBtn.layoutParams.width)
    }

    @Test
    fun theRefreshTimerRedrawsTheTopPage() {
        val (activity, view) = openLaserLevel()
        // Clears the flag, then waits past a refresh tick and runs the posted tasks, so any
        // invalidate can only come from the timer.
        shadowOf(view).clearWasInvalidated()
        Thread.sleep(300)
        TestApp.idle()
        assertTrue(shadowOf(view).wasInvalidated())
        activity.onPause()
    }

    @Test
    fun theLineIsDrawnAtTheRollLessTheCalibrationTurnedByTheRotation() {
        val (activity, view) = openLaserLevel()
        // A stored calibration of 4 with a roll of 10 draws the line at 10 - 4 = 6 degrees.
        AppConfig.app().editor.putFloat("PREF_ROTATION_CALIB", 4f).commit()
        TestApp.rollBy(activity, 10.0)
        val line = AppConfig.app().guideLines[0]
        assertEquals(6.0, drawnAngle(view, line), 0.01)
        // A vertical line stands 90 degrees further; display rotation 1 adds a quarter turn.
        activity.handleMenuItem(R.id.btn_add_v)
        assertEquals(96.0, drawnAngle(view, AppConfig.app().guideLines[1]), 0.01)
        // Roll 10 with rotation 1: the horizontal line now lies at 96 degrees, the same as the
        // vertical one.
        activity.onSensorUpdate(false, 5f, 10f, 1, 0, 0, 0)
        assertEquals(96.0, drawnAngle(view, line), 0.01)
    }

    @Test
    fun theTipShowsUntilATouchDismissesItForGood() {
        val (activity, view) = openLaserLevel()
        assertTrue(view.isPrefEnabled)
        val line = AppConfig.app().guideLines[0]
        drawnAngle(view, line)
        // The touch that dismisses the tip starts no drag.
        TestApp.touch(view, MotionEvent.ACTION_DOWN, line.center.x, line.center.y)
        TestApp.touch(view, MotionEvent.ACTION_MOVE, line.center.x, line.center.y + 50)
        // 235 is half the 470-pixel height, so the line stayed put.
        assertEquals(235f, line.center.y)
        assertFalse(view.isPrefEnabled)
        // A new view reads the stored preference, so the dismissal lasts.
        assertFalse(LaserLevelView(activity).isPrefEnabled)
    }

    @Test
    fun theAddButtonsAddLinesAtTheComputedPlaces() {
        val (activity, view) = openLaserLevel()
        TestApp.click(activity, R.id.btn_add_h)
        TestApp.click(activity, R.id.btn_add_v)
        val lines = AppConfig.app().guideLines
        assertEquals(listOf(true, true, false), lines.map { it.horizontal })
        // Screen 320x470: the n-th added line sits at 25% plus n times 6% of each side.
        assertEquals(320 * 0.25f + 320 * 0.06f, lines[1].center.x, 0.01f)
        assertEquals(470 * 0.25f + 470 * 0.06f, lines[1].center.y, 0.01f)
        assertEquals(320 * 0.25f + 2 * 320 * 0.06f, lines[2].center.x, 0.01f)
        assertEquals(470 * 0.25f + 2 * 470 * 0.06f, lines[2].center.y, 0.01f)
    }

    @Test
    fun aDragMovesTheTouchedLineAndResetRestoresOneCentredLine() {
        val (activity, view) = openLaserLevel()
        dismissTip(view)
        activity.handleMenuItem(R.id.btn_add_h)
        val lines = AppConfig.app().guideLines
        drawnAngle(view, lines[0])
        // A touch 30dp from every line grabs none.
        TestApp.touch(view, MotionEvent.ACTION_DOWN, 100f, 235f + 30f)
        TestApp.touch(view, MotionEvent.ACTION_MOVE, 100f, 400f)
        assertEquals(235f, lines[0].center.y)
        // Within 20dp of the second line: the line follows the finger.
        TestApp.touch(view, MotionEvent.ACTION_DOWN, 100f, lines[1].center.y + 10f)
        TestApp.touch(view, MotionEvent.ACTION_MOVE, 120f, 400f)
        TestApp.touch(view, MotionEvent.ACTION_UP, 120f, 400f)
        // Both coordinates follow the finger, not only the one across the line.
        assertEquals(120f, lines[1].center.x)
        assertEquals(400f, lines[1].center.y)

        TestApp.click(activity, R.id.btn_reset)
        assertEquals(1, lines.size)
        assertTrue(lines[0].horizontal)
        // Reset brings back one horizontal line through the centre, 160 by 235 on a 320 by 470
        // screen.
        assertEquals(160f, lines[0].center.x)
        assertEquals(235f, lines[0].center.y)
    }

    @Test
    fun calibrationSavesResetsOrKeepsTheStoredRollAndReturnsToTheLevel() {
        val (activity, view) = openLaserLevel()
        TestApp.rollBy(activity, 7.0)

        TestApp.click(activity, R.id.btn_calib)
        assertTrue(activity.getTopView() is CalibrationView)
        TestApp.click(activity, R.id.btn_save)
        // Save stores the current roll of 7 as the calibration and returns to the level, where the
        // line is then drawn at 7 - 7 = 0 degrees.
        assertEquals(7f, AppConfig.app().getRotationCalibration(), 0.01f)
        assertEquals(view, activity.getTopView())
        assertEquals(0.0, drawnAngle(view, AppConfig.app().guideLines[0]), 0.01)

        TestApp.click(activity, R.id.btn_calib)
        // A drag mostly left and slightly down lowers the value by the left move.
        val calib = activity.getTopView() as CalibrationView
        TestApp.touch(calib, MotionEvent.ACTION_DOWN, 100f, 100f)
        TestApp.touch(calib, MotionEvent.ACTION_MOVE, 40f, 103f)
        // One unit for every 2dp of horizontal travel: 60 pixels divided by calib.dpToPx(2); the
        // 3-pixel downward move is ignored.
        assertEquals(7f - 60f / calib.dpToPx(2), calib.rotationCalib, 0.01f)
        TestApp.rollBy(activity, 2.0)
        TestApp.click(activity, R.id.btn_cancel)
        // Cancel keeps the stored 7 despite the drag and a new reading of 2.
        assertEquals(7f, AppConfig.app().getRotationCalibration(), 0.01f)
        assertEquals(view, activity.getTopView())

        TestApp.click(activity, R.id.btn_calib)
        TestApp.click(activity, R.id.btn_calib_reset)
        // Calibration reset stores 0 and also returns to the level page.
        assertEquals(0f, AppConfig.app().getRotationCalibration(), 0f)
        assertEquals(view, activity.getTopView())
    }
}
