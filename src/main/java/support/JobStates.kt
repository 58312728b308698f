package support

import app.core.Incomplete
import app.core.NodeList

object JobStates {
    /** A job's state while it is active and has no nodes. */
    @JvmField
    val EMPTY_STATE: Incomplete = object : Incomplete {
        override val isActive: Boolean
            get() = true

        override val list: NodeList?
            get() = null
    }
}
