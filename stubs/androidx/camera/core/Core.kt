// Stand-in for CameraX's core classes (androidx.camera.core), which no registry here serves. The
// camera is a device: only the members CameraXView calls, with CameraX's signatures.
package androidx.camera.core

import java.util.concurrent.Executor

interface Camera

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    internal var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}

/** A bound preview's request for a surface; cancelled when the preview is unbound. */
class SurfaceRequest internal constructor() {
    private val cancellationListeners = ArrayList<Pair<Executor, Runnable>>()

    fun addRequestCancellationListener(executor: Executor, listener: Runnable) {
        cancellationListeners.add(executor to listener)
    }

    internal fun cancel() {
        for ((executor, listener) in cancellationListeners) executor.execute(listener)
        cancellationListeners.clear()
    }
}
