package support

import android.content.Context
import android.os.Process
import app.core.m0_2
import app.core.z_2

object Launcher {
    /** A job's state while it is active and has no nodes. */
    @JvmField
    val EMPTY_STATE: z_2 = object : z_2 {
        override fun c(): Boolean = true

        override fun d(): m0_2? = null
    }

    /** The platform's permission check: 0 when granted. */
    @JvmStatic
    fun checkPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
