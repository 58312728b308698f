/*
 * Shows a permission explanation page with one row per requested permission, each built from a
 * shared row layout. The init block gives the page zorder 1, asks for the activity to finish when
 * permission is refused, and inflates the page body. It then appends a row with a title, a comment
 * and an icon into layout_body for each recognised permission.
 */
package app.overlay

import android.Manifest
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.soltavan.klaserlevel.R

class PermissionOverlayView(
    context: Context,
    val permissions: Array<String> = DEFAULT_PERMISSIONS
) : BaseOverlayView(context) {

    init {
        zorder = 1
        setFinishWhenNotGranted(true)
        id = R.id.view_permission
        stackable = true

        inflate(context, R.layout.view_permission, this)

        val layout: LinearLayout = findViewById(R.id.layout_body)

        // Only the location, camera and record-audio strings produce rows, and other permissions
        // are ignored. A repeated string adds a second row with the same view id.
        permissions.forEach {
            if (it.compareTo(Manifest.permission.ACCESS_FINE_LOCATION) == 0) addPermissionRow(layout, R.id.permission_location, R.string.location, R.string.location_comment, R.drawable.ic_location)
            if (it.compareTo(Manifest.permission.CAMERA) == 0) addPermissionRow(layout, R.id.permission_camera, R.string.camera, R.string.camera_comment, R.drawable.ic_camera)
            if (it.compareTo(Manifest.permission.RECORD_AUDIO) == 0) addPermissionRow(layout, R.id.permission_record_audio, R.string.record_audio, R.string.record_audio_comment, R.drawable.ic_mic)
        }
    }

    /**
     * Passing -1 for comment hides the comment text, and -1 for icon leaves the layout's own
     * image. Inflating with a null parent drops the row root's layout attributes, so
     * LinearLayout's default params apply when the row is added.
     */
    fun addPermissionRow(layout: LinearLayout, id: Int, @StringRes text: Int, @StringRes comment: Int, @DrawableRes icon: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_permission, null)
        view.id = id
        view.findViewById<TextView>(R.id.textview_title).text = resources.getString(text)

        if (comment != -1) view.findViewById<TextView>(R.id.textview_comment).text = resources.getString(comment) else view.findViewById<View>(R.id.textview_comment).visibility = View.GONE
        if (icon != -1) view.findViewById<ImageView>(R.id.imageview_icon).setImageResource(icon)

        layout.addView(view)
    }

    companion object {
        /**
         * Used when no array is given, so the page then shows only the camera row.
         */
        val DEFAULT_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
    }
}
