package app.overlay

import android.content.Context
import android.widget.TextView
import com.soltavan.klaserlevel.R

/**
 * The About page: a title bar and the text.
 */
class AboutView(context: Context, title: String, text: String) : TitledPageView(context) {
    init {
        inflate(context, R.layout.view_about, this)
        setTitleText(title)
        findViewById<TextView>(R.id.textview_comment).text = text
        stackable = true
    }
}
