package app.overlay

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import app.core.MathUtil
import com.soltavan.klaserlevel.R

/**
 * The camera image under a tool. The tool binds the back camera when it comes on top and unbinds
 * it when covered.
 */
class CameraXView(context: Context) : FrameLayout(context) {
    val previewView = PreviewView(context)

    init {
        id = R.id.view_camera
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(previewView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Binds the back camera's preview to the activity's lifecycle. */
    fun bindCamera(activity: Activity) {
        try {
            val provider = ProcessCameraProvider.getInstance(activity).get()
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            provider.unbindAll()
            provider.bindToLifecycle(activity as LifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview)
        } catch (e: Exception) {
            MathUtil.logException(e)
        }
    }

    fun unbindCamera() {
        try {
            ProcessCameraProvider.getInstance(context).get().unbindAll()
        } catch (e: Exception) {
            MathUtil.logException(e)
        }
    }
}
