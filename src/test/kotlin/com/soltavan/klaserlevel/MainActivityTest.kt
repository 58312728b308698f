package com.soltavan.klaserlevel

import android.Manifest
import android.widget.LinearLayout
import app.protractor.ToolSelectView
import com.soltavan.klaserlevel.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheToolListWithFiveTools() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val top = activity.getTopView()
        assertTrue(top is ToolSelectView)
        val rows = top!!.findViewById<LinearLayout>(R.id.layout_body)
        val ids = (0 until rows.childCount).map { rows.getChildAt(it).id }
        assertEquals(
            listOf(R.id.tool_laser_level, R.id.tool_180_protractor, R.id.tool_line_protractor, R.id.tool_weight_protractor, R.id.tool_level_protractor),
            ids
        )
    }
}
