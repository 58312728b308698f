/*
 * Robolectric tests that open each protractor tool from the tool select page through TestApp, send
 * it touch moves or sensor updates, then check the tool's angle fields and the degree texts that
 * TestApp.readouts collects from one draw. Each of the four single-tool tests starts its own
 * MainActivity. The last test keeps one activity and runs every tool through the menu, capture,
 * calibration and back. It uses the preview's bitmap to tell whether the camera is bound.
 */
package com.soltavan.klaserlevel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import app.config.AppConfig
import app.overlay.BaseOverlayView
import app.overlay.CameraXView
import app.protractor.CalibrationView
import app.protractor.HalfProtractorView
import app.protractor.LineProtractorView
import app.protractor.MenuView
import app.protractor.ProtractorView
import app.protractor.ToolSelectView
import app.protractor.WeightProtractorView
import com.soltavan.klaserlevel.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProtractorTest {
    private lateinit var activity: MainActivity

    /**
     * Draws the tool page once through readouts. If its tip is showing, a touch down at (1, 1)
     * clears it, which the last test shows turns isPrefEnabled false, so later drags reach the
     * tool.
     */
    private fun open(toolId: Int): BaseOverlayView {
        activity = TestApp.start()
        TestApp.click(activity, toolId)
        val view = activity.getTopView()!!
        TestApp.readouts(view)
        if (view.isPrefEnabled) TestApp.touch(view, MotionEvent.ACTION_DOWN, 1f, 1f)
        return view
    }

    private fun drag(view: BaseOverlayView, x: Float, y: Float) {
        TestApp.touch(view, MotionEvent.ACTION_MOVE, x, y)
    }

    @Test
    fun halfProtractorTurnsTheRulerOnItsDrawnSideAndFlipsSides() {
        val view = open(R.id.tool_180_protractor) as HalfProtractorView
        // The half button shows over the camera frame.
        val page = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(page))
        // A bound preview fills its frame with Color.DKGRAY, so any other colour at the button's
        // centre means the button was painted over the preview.
        assertNotEquals(Color.DKGRAY, page.getPixel(view.rightBtn.left + view.rightBtn.width / 2, view.rightBtn.top + view.rightBtn.height / 2))
        // Width 320: the half circle opens right of x = 48, centred at y = 235.
        drag(view, 200f, 235f)
        assertEquals(90f, view.degree)
        // (148, 335) is 100 px right of and 100 px below the centre, so the ruler lies at 45°. The
        // readouts are the angles on either side of it, 135 and 45.
        drag(view, 148f, 335f)
        assertEquals(45f, view.degree, 0.01f)
        assertEquals(listOf("135.0°", "45.0°"), TestApp.readouts(view))
        // Left of the centre nothing is drawn, so the ruler stays.
        drag(view, 20f, 100f)
        assertEquals(45f, view.degree, 0.01f)

        TestApp.click(activity, R.id.btn_left_right)
        assertTrue(view.rightBtn.checked)
        TestApp.readouts(view)
        // Now it opens left of x = 272.
        drag(view, 300f, 100f)
        assertEquals(45f, view.degree, 0.01f)
        // This point mirrors the earlier 45° point about the new centre at x = 272, so it reads
        // 135° and the two readouts swap order.
        drag(view, 172f, 335f)
        assertEquals(135f, view.degree, 0.01f)
        assertEquals(listOf("45.0°", "135.0°"), TestApp.readouts(view))
        TestApp.click(activity, R.id.btn_left_right)
        assertFalse(view.rightBtn.checked)
    }

    @Test
    fun lineProtractorMovesAGrabbedPointAndReadsTheAngleBetweenTheArms() {
        val view = open(R.id.tool_line_protractor) as LineProtractorView
        assertEquals(listOf("90.0°"), TestApp.readouts(view))
        // The upper arm ends at (240, 75); a touch 25 px off (within 1.5 dot radii) grabs it.
        TestApp.touch(view, MotionEvent.ACTION_DOWN, 240f, 100f)
        shadowOf(view).clearWasInvalidated()
        drag(view, 240f, 235f)
        // Each move redraws the arms and the reading at once.
        assertTrue(shadowOf(view).wasInvalidated())
        TestApp.touch(view, MotionEvent.ACTION_UP, 240f, 235f)
        // The grabbed point lands exactly on the last touch, not 25 px off it.
        assertEquals(240f, view.point[1].x)
        assertEquals(235f, view.point[1].y)
        assertEquals(listOf("45.0°"), TestApp.readouts(view))
        // A touch away from every point moves none.
        TestApp.touch(view, MotionEvent.ACTION_DOWN, 160f, 300f)
        drag(view, 10f, 10f)
        assertEquals(listOf("45.0°"), TestApp.readouts(view))
    }

    @Test
    fun weightProtractorReadsTheCalibratedRollPerRotationOnTheChosenSide() {
        val view = open(R.id.tool_weight_protractor) as WeightProtractorView
        // The calibration is stored after the tool opens, so these readings show it is applied at
        // each sensor update: 84 = 90 − (10 − 4).
        AppConfig.app().editor.putFloat("PREF_ROTATION_CALIB", 4f).commit()
        activity.onSensorUpdate(false, 5f, 10f, 0, 0, 0, 0)
        assertEquals(listOf("84.0°"), TestApp.readouts(view))
        assertTrue(view.isLeft)
        activity.onSensorUpdate(false, 5f, -10f, 0, 0, 0, 0)
        // With −10 the offset from the calibration is 14, giving 90 − 14 = 76 on the right side.
        assertEquals(listOf("76.0°"), TestApp.readouts(view))
        assertFalse(view.isLeft)
        activity.onSensorUpdate(false, 5f, 10f, 1, 0, 0, 0)
        // With the rotation argument 1, the offset 10 − 4 = 6 is shown as it is. An argument of 3
        // gives the same value, but on the left side.
        assertEquals(listOf("6.0°"), TestApp.readouts(view))
        assertFalse(view.isLeft)
        activity.onSensorUpdate(false, 5f, 10f, 3, 0, 0, 0)
        assertEquals(listOf("6.0°"), TestApp.readouts(view))
        assertTrue(view.isLeft)
    }

    @Test
    fun levelProtractorSetsTheNeedleAndFoldsItsReading() {
        val view = open(R.id.tool_level_protractor) as ProtractorView
        assertEquals(listOf("90.0°"), TestApp.readouts(view))
        // The dial is centred at (160, 235).
        drag(view, 260f, 335f)
        assertEquals(45f, view.degree, 0.01f)
        assertEquals(listOf("45.0°"), TestApp.readouts(view))
        drag(view, 60f, 285f)
        // With y pointing down, atan2(50, −100) = 153.43°. The readout folds this to its distance
        // from the horizontal, 180 − 153.43 = 26.6.
        assertEquals(153.43f, view.degree, 0.01f)
        assertEquals(listOf("26.6°"), TestApp.readouts(view))
        drag(view, 60f, 135f)
        // atan2(−100, −100) = −135° is kept in 0 to 360 as 225 and shown as 225 − 180 = 45.
        assertEquals(225f, view.degree, 0.01f)
        assertEquals(listOf("45.0°"), TestApp.readouts(view))
        drag(view, 260f, 185f)
        assertEquals(333.43f, view.degree, 0.01f)
        assertEquals(listOf("26.6°"), TestApp.readouts(view))
    }

    @Test
    fun everyToolShowsItsTipOnceBindsTheCameraOnTopAndReachesTheActivity() {
        val tools = mapOf(
            R.id.tool_180_protractor to true, R.id.tool_line_protractor to true,
            R.id.tool_weight_protractor to false, R.id.tool_level_protractor to true
        )
        activity = TestApp.start()
        // mapOf keeps insertion order. One activity serves every tool, so each pass must end on
        // ToolSelectView for the next click to find its tool.
        for ((toolId, hasTip) in tools) {
            TestApp.click(activity, toolId)
            val view = activity.getTopView()!!
            if (hasTip) {
                assertTrue(view.isPrefEnabled)
                TestApp.touch(view, MotionEvent.ACTION_DOWN, 1f, 1f)
                assertFalse(view.isPrefEnabled)
            }

            val camera = view.findViewById<CameraXView>(R.id.view_camera)
            assertNotNull(camera.previewView.bitmap)
            activity.handleMenuItem(R.id.btn_menu)
            assertTrue(activity.getTopView() is MenuView)
            // The preview gives no bitmap once its surface request is cancelled, which unbindAll
            // does. Going back binds it again.
            assertNull(camera.previewView.bitmap)
            TestApp.click(activity, R.id.btn_back)
            assertNotNull(camera.previewView.bitmap)

            TestApp.click(activity, R.id.btn_capture)
            assertNotNull(AppConfig.app().levelImage)
            // This is cleared so that the next tool's capture check cannot pass on this image.
            AppConfig.app().levelImage = null
            if (view.findViewById<android.view.View>(R.id.btn_calib) != null) {
                TestApp.click(activity, R.id.btn_calib)
                assertTrue(activity.getTopView() is CalibrationView)
                TestApp.click(activity, R.id.btn_cancel)
            }
            TestApp.click(activity, R.id.btn_back)
            assertTrue(activity.getTopView() is ToolSelectView)
            // Opened again, the tool shows no tip.
            TestApp.click(activity, toolId)
            // This passes at once for tools without a tip. For the others, the tip cleared earlier
            // stays off.
            assertFalse(hasTip && activity.getTopView()!!.isPrefEnabled)
            TestApp.click(activity, R.id.btn_back)
        }
    }
}
