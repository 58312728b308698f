/*
 * Gives a plain Activity a minimal Lifecycle of its own and sends the system Back key to a handler
 * that can be swapped. Each lifecycle callback calls moveTo, which records the event's target
 * state and then notifies every registered LifecycleEventObserver. Create, start and resume notify
 * after the super call, while pause, stop and destroy notify before it. Back goes to backHandler
 * when one is set; otherwise the Activity default runs.
 */
package base

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * An Activity that is a LifecycleOwner: its lifecycle follows the activity's own callbacks, and
 * the system Back key goes to the callback that BackPressedDispatcher.addCallback registered.
 */
abstract class BaseActivity : Activity(), LifecycleOwner {
    private var state = Lifecycle.State.INITIALIZED
    private val observers = ArrayList<LifecycleEventObserver>()

    var backHandler: BackPressedCallback? = null

    override val lifecycle: Lifecycle = object : Lifecycle() {
        override val currentState: State
            get() = state

        override fun addObserver(observer: LifecycleObserver) {
            // Only LifecycleEventObserver instances are kept; any other kind of observer is
            // dropped without notice.
            if (observer is LifecycleEventObserver) observers.add(observer)
        }

        override fun removeObserver(observer: LifecycleObserver) {
            observers.remove(observer)
        }
    }

    private fun moveTo(event: Lifecycle.Event) {
        state = event.targetState
        // Loops over a copy, so an observer that removes itself or adds another during its
        // callback does not disturb the iteration.
        for (observer in observers.toList()) observer.onStateChanged(this, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        moveTo(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        moveTo(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        moveTo(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        moveTo(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        moveTo(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        moveTo(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val handler = backHandler
        if (handler != null) handler.handleOnBackPressed() else super.onBackPressed()
    }
}
