package support

import android.content.Context
import android.os.Process
import app.core.Incomplete
import app.core.NodeList

object Launcher {
    /** A job's state while it is active and has no nodes. */
    @JvmField
    val EMPTY_STATE: Incomplete = object : Incomplete {
        override val isActive: Boolean
            get() = true

        override val list: NodeList?
            get() = null
    }

    /** The platform's permission check: 0 when granted. */
    @JvmStatic
    fun checkPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
