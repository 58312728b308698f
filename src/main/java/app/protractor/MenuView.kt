/*
 * Builds the menu page: it inflates the menu layout, sets the title, and adds one row per entry
 * through addPreference, first rate and then about, into the layout_body container. Each row is a
 * separately inflated layout_pref view whose id is the given preference id.
 */
package app.protractor

import android.content.Context
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.overlay.TitledPageView
import com.soltavan.klaserlevel.R

class MenuView(context: Context) : TitledPageView(context)
{
	lateinit var detector: GestureDetector

	init
	{
		id = R.id.view_menu
		View.inflate(context, R.layout.view_menu, this)
		setTitleText(R.string.menu)
		stackable = true

		//set layout
		val layoutBody = findViewById<LinearLayout>(R.id.layout_body)

		//rate
		addPreference(this, layoutBody, R.id.pref_rate, R.string.rate, R.string.rate_comment, R.drawable.ic_menu_rate)

		//about
		addPreference(this, layoutBody, R.id.pref_about, R.string.about, -1, R.drawable.ic_menu_info)
	}

	companion object
	{
		@JvmStatic
		fun addPreference(menu: MenuView, layout: LinearLayout, id: Int, titleId: Int, commentId: Int, imageId: Int)
		{

			// Inflating with a null parent means the root layout attributes from the row XML are
			// not applied; the row takes LinearLayout's default params when it is added.
			val pref = LayoutInflater.from(menu.context).inflate(R.layout.layout_pref, null)
			pref.id = id

			//title
			run {
				var text = pref.findViewById<TextView>(R.id.textview_title)
				text.text = menu.resources.getString(titleId)
			}

			//comment
			if(commentId != -1)
			{
				val text = pref.findViewById<TextView>(R.id.textview_comment)
				text.text = menu.resources.getString(commentId)
			}
			else
			{
				val text = pref.findViewById<View>(R.id.textview_comment)
				text.visibility = View.GONE
			}

			//imageview
			if(imageId != -1)
			{
				val imageView = pref.findViewById<ImageView>(R.id.imageview_icon)
				imageView.setImageResource(imageId)
			}

			layout.addView(pref)
		}
	}
}
