/*
 * Builds a fixed title bar in code: a square back button at the start and a title text beside it,
 * both centred vertically. The top padding equals the status bar height from AppConfig, so the
 * content starts below the status bar.
 */
package com.soltavan.kcore.view.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.RelativeLayout
import android.widget.TextView
import app.config.AppConfig
import app.widget.ActionButton
import com.soltavan.klaserlevel.R

/**
 * A page's title bar below the status bar: the back button (btn_back) and the title
 * (textview_title).
 */
class TitleBar(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    init {
        val size = resources.getDimensionPixelSize(R.dimen.width_button_title)
        // 8dp in pixels; the button's inner padding is half of this.
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        setPadding(0, AppConfig.getInstance().statusBarHeight, 0, 0)
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE))

        val backBtn = ActionButton(context, R.id.btn_back, R.drawable.ic_btn_title_back_dark, R.drawable.selector_background_button, margin / 2f)
        addView(backBtn, LayoutParams(size, size).apply {
            addRule(CENTER_VERTICAL)
            setMargins(margin, margin, margin, margin)
        })

        val title = TextView(context)
        title.id = R.id.textview_title
        title.setTextColor(Color.rgb(0x21, 0x21, 0x21))
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.textsize_medium))
        addView(title, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(CENTER_VERTICAL)
            // Clears the button: its width plus its start and end margins of 8dp each.
            marginStart = size + margin * 2
        })
    }
}
