// Stand-in for CameraX's PreviewView (androidx.camera.view), which no registry here serves. With no
// camera device, a bound preview's frame is a plain dark one of the view's size, drawn on screen and
// given by bitmap; unbound, the view draws nothing and bitmap is null.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.widget.FrameLayout
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import java.util.concurrent.Executor

class PreviewView(context: Context) : FrameLayout(context) {
    private var request: SurfaceRequest? = null

    init {
        setWillNotDraw(false)
    }

    val surfaceProvider = Preview.SurfaceProvider { request ->
        this.request = request
        invalidate()
        request.addRequestCancellationListener(Executor { it.run() }) {
            if (this.request === request) this.request = null
            invalidate()
        }
    }

    val bitmap: Bitmap?
        get() {
            if (request == null || width <= 0 || height <= 0) return null
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
        }

    override fun onDraw(canvas: Canvas) {
        if (request != null) canvas.drawColor(Color.DKGRAY)
    }
}
