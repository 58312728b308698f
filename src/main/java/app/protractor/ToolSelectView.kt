/*
 * Builds a tool-selection overlay. It inflates a body layout, turns the title bar's back button
 * into a menu button, and adds one row per tool, each row given that tool's id. Every touch the
 * view receives is consumed.
 */
package app.protractor

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.overlay.BaseOverlayView
import app.widget.ActionButton
import com.soltavan.kcore.view.widget.TitleBar
import com.soltavan.klaserlevel.R

class ToolSelectView(context: Context) : BaseOverlayView(context, null, 0) {
    init {

        stackable = false

        inflate(context, R.layout.view_select_tool, this)
        setTitleText(R.string.select_tool)

        // The title bar's back button is reused as the menu button
        val titleBar: TitleBar = findViewById(R.id.widget_title)
        // The lookup is nullable, so if the title bar has no back button the button is left
        // unchanged.
        val btnMenu = titleBar.findViewById<ActionButton?>(R.id.btn_back)

        if (btnMenu != null) {
            // The reused button takes the menu id and icon in place of the back ones.
            btnMenu.id = R.id.btn_menu
            btnMenu.srcId = R.drawable.i_menu
        }

        val bodyView: LinearLayout = findViewById(R.id.layout_body)

        addSelectItem(bodyView, R.id.tool_laser_level, R.string.app_name, R.drawable.ic_btn_laser_level)
        addSelectItem(bodyView, R.id.tool_180_protractor, R.string.half_protractor, R.drawable.ic_btn_half_protractor)
        addSelectItem(bodyView, R.id.tool_line_protractor, R.string.line_protractor, R.drawable.ic_btn_protractor)
        addSelectItem(bodyView, R.id.tool_weight_protractor, R.string.weight_protractor, R.drawable.ic_btn_weight_protractor)
        addSelectItem(bodyView, R.id.tool_level_protractor, R.string.level_protractor, R.drawable.ic_btn_level_protractor)

        statusBarLightColor = true
        navigationBarLightColor = true
    }

    private fun ToolSelectView.addSelectItem(group: LinearLayout, id: Int, textId: Int, iconId: Int) {
        // Inflating with a null root drops the row layout's own layout_ attributes, so the
        // LinearLayout gives each row default layout parameters.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_tool, null)
        view.id = id

        view.findViewById<TextView>(R.id.textview_title).text = resources.getString(textId)
        view.findViewById<View>(R.id.textview_comment).visibility = GONE

        // An iconId of −1 keeps whatever image the row layout already sets.
        if (iconId != -1) view.findViewById<ImageView>(R.id.imageview_icon).setImageResource(iconId)

        group.addView(view)
    }

    /**
     * Returning true consumes each touch, so it is not passed on to the parent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }
}
