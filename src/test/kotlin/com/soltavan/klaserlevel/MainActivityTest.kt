/*
 * Checks that MainActivity starts on ToolSelectView, whose body lists exactly five tool rows in
 * this order: laser level, 180 protractor, line protractor, weight protractor and level
 * protractor.
 */
package com.soltavan.klaserlevel

import android.widget.LinearLayout
import app.protractor.ToolSelectView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheToolListWithFiveTools() {
        val activity = TestApp.start()

        val top = activity.getTopView()
        assertTrue(top is ToolSelectView)
        // The rows are the direct children of layout_body.
        val rows = top!!.findViewById<LinearLayout>(R.id.layout_body)
        val ids = (0 until rows.childCount).map { rows.getChildAt(it).id }
        assertEquals(
            listOf(R.id.tool_laser_level, R.id.tool_180_protractor, R.id.tool_line_protractor, R.id.tool_weight_protractor, R.id.tool_level_protractor),
            ids
        )
    }
}
