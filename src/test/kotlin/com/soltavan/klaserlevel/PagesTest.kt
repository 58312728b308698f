/*
 * Robolectric tests of MainActivity's pages and prompts: the camera permission page when granted
 * or refused, Back on stacked pages, the menu with its rate and about rows, the rate dialog with
 * its resume counter, and screen capture to PNG files. Each test starts with TestApp.start and
 * drives the activity through clicks and lifecycle calls. It then checks the top view, the started
 * intents, the PREF_SHOW_RATE_COUNT setting or the written files.
 */
package com.soltavan.klaserlevel

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import app.config.AppConfig
import app.overlay.AboutView
import app.overlay.PermissionOverlayView
import app.protractor.LaserLevelView
import app.protractor.MenuView
import app.protractor.ToolSelectView
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * The stored rate counter becomes -1 after Rate or No thanks and stays -1 across later
     * resumes.
     */
    private fun rateCount() = AppConfig.app().settings.getInt("PREF_SHOW_RATE_COUNT", 0)

    @Test
    fun withoutTheCameraThePermissionPageAsksForItAndGoesWhenGranted() {
        val activity = TestApp.start(grantCamera = false)
        val page = activity.getTopView()
        assertTrue(page is PermissionOverlayView)
        assertNotNull(page!!.findViewById(R.id.permission_camera))

        TestApp.click(activity, R.id.btn_allow)
        // Allow sends a runtime request for the camera alone, which the shadow records.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)

        // Grants in the shadow as well, so a later permission check agrees with the result passed
        // in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Passes the granted result straight to the activity, as the system would after its
        // dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.getTopView() is ToolSelectView)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun refusingTheCameraClosesTheApp() {
        val activity = TestApp.start(grantCamera = false)
        TestApp.click(activity, R.id.btn_allow)
        val request = shadowOf(activity).lastRequestedPermission
        // A denial closes the activity, because this page finishes when denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backPopsAStackablePageAndClosesTheAppOnTheToolList() {
        val activity = TestApp.start()
        TestApp.click(activity, R.id.tool_laser_level)
        // The title bar's back button pops the laser level page.
        TestApp.click(activity, R.id.btn_back)
        assertTrue(activity.getTopView() is ToolSelectView)
        TestApp.click(activity, R.id.tool_laser_level)
        // The system Back key takes the same path while a page is stacked; on the tool list it
        // falls through and finishes the activity.
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(activity.getTopView() is ToolSelectView)
        assertFalse(activity.isFinishing)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theMenuSlidesInWithRateAndAboutRows() {
        val activity = TestApp.start()
        TestApp.click(activity, R.id.btn_menu)
        val menu = activity.getTopView()
        assertTrue(menu is MenuView)
        // Runs 300 ms of main looper time so the slide-in animation ends at translation 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(0f, menu!!.translationX)
        assertNotNull(menu.findViewById(R.id.pref_rate))
        assertNotNull(menu.findViewById(R.id.pref_about))
    }

    @Test
    fun aboutShowsTheVersionHomepageAndWarranty() {
        val activity = TestApp.start()
        TestApp.click(activity, R.id.btn_menu)
        TestApp.click(activity, R.id.pref_about)
        val about = activity.getTopView()
        assertTrue(about is AboutView)
        val text = about!!.findViewById<TextView>(R.id.textview_comment).text.toString()
        for (id in listOf(R.string.version, R.string.homepage, R.string.url_homepage, R.string.warranty, R.string.warranty_content)) {
            assertTrue(text.contains(activity.getString(id)))
        }
        // The version name stands on a line of its own.
        assertTrue(text.contains("\n1.0\n"))
        TestApp.click(activity, R.id.btn_back)
        assertTrue(activity.getTopView() is MenuView)
    }

    @Test
    fun rateOpensTheStorePageAndStopsThePrompts() {
        val activity = TestApp.start()
        TestApp.click(activity, R.id.btn_menu)
        TestApp.click(activity, R.id.pref_rate)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Rate first shows a confirmation dialog.
        assertTrue(dialog.isShowing)
        // Confirming opens the store listing for the app's package and sets the counter to -1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=com.soltavan.klaserlevel", intent.dataString)
        assertEquals(-1, rateCount())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun everyEighthResumePromptsUntilNoThanks() {
        val activity = TestApp.start()
        // The resume at start counted once.
        assertEquals(1, rateCount())
        // From 6, two more resumes give 7 with no prompt and 8 with one, 8 being a multiple of
        // eight.
        AppConfig.app().saveShowRateCount(6)
        activity.onPause()
        activity.onResume()
        TestApp.idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        activity.onPause()
        activity.onResume()
        TestApp.idle()
        assertEquals(8, rateCount())
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Not now keeps the count, so the prompts go on.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        TestApp.idle()
        assertFalse(dialog.isShowing)
        assertEquals(8, rateCount())

        // No thanks, the negative button, ends the prompts: the counter goes to -1 and a later
        // resume leaves it there.
        activity.showRateDialog()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestApp.idle()
        assertEquals(-1, rateCount())
        activity.onPause()
        activity.onResume()
        assertEquals(-1, rateCount())
    }

    /** Waits for count PNG files in the pictures folder to be written whole, and decodes them. */
    private fun awaitPngs(count: Int): List<Bitmap> {
        val dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // Gives up after five seconds and returns what it has, so the caller's check fails instead
        // of hanging.
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            val files = dir.listFiles { f -> f.name.endsWith(".png") }.orEmpty()
            // A file counts once its last chunk, IEND, is written.
            val whole = files.map { it.readBytes() }.filter { it.size > 12 && String(it, it.size - 8, 4) == "IEND" }
            // Files that fail to decode are dropped, so only readable images count.
            val bitmaps = whole.mapNotNull { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (bitmaps.size >= count || System.currentTimeMillis() > deadline) return bitmaps
            Thread.sleep(20)
        }
    }

    @Test
    fun captureSavesTheCameraFrameAndPageAsAScreenSizedPng() {
        val activity = TestApp.start()
        TestApp.click(activity, R.id.tool_laser_level)
        assertTrue(activity.getTopView() is LaserLevelView)
        TestApp.click(activity, R.id.btn_capture)
        // single fails unless exactly one whole PNG was found.
        val bitmap = awaitPngs(1).single()
        assertEquals(320, bitmap.width)
        assertEquals(470, bitmap.height)
        // The camera frame shows near the bottom, below the tip and away from the line.
        assertEquals(Color.DKGRAY, bitmap.getPixel(bitmap.width / 2, bitmap.height - 10))

        Thread.sleep(5)
        // Saving through cmd_save_capture writes a second PNG, so two files must turn up.
        activity.handleMenuItem(R.id.cmd_save_capture)
        assertEquals(2, awaitPngs(2).size)
    }
}
