package handler

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object HandlerFactory {

    @Volatile
    private var choreographer: Choreographer? = null

    var dispatcher: HandlerWrapper? = null
        private set

    // Wraps an asynchronous main-looper Handler; any failure yields null
    init {
        dispatcher = runCatching { HandlerWrapper(createAsyncHandler(Looper.getMainLooper())) }.getOrNull()
    }

    // Calls the static Handler.createAsync(Looper) through reflection
    fun createAsyncHandler(looper: Looper): Handler {
        // Throws when the platform has no Handler.createAsync; the runCatching in init turns that
        // into null.
        val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        return method.invoke(null, looper) as Handler
    }
}
