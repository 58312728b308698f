// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle), which no registry here
// serves. Binding a Preview requests a surface from its provider; unbinding cancels that request.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val requests = ArrayList<SurfaceRequest>()

    /**
     * The owner and selector are ignored and the surface is requested at once here, unlike
     * CameraX, which opens the camera and follows the owner's lifecycle.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        for (useCase in useCases) {
            val provider = (useCase as? Preview)?.surfaceProvider ?: continue
            val request = SurfaceRequest()
            requests.add(request)
            provider.onSurfaceRequested(request)
        }
        return object : Camera {}
    }

    fun unbindAll() {
        val bound = requests.toList()
        requests.clear()
        for (request in bound) request.cancel()
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
