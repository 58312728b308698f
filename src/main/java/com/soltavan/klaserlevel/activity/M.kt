package com.soltavan.klaserlevel.activity

import androidx.fragment.app.g0_2
import base.BaseActivity

object M {
    /** Registers handler for the activity's system Back key. */
    @JvmStatic
    fun a(activity: BaseActivity, handler: g0_2) {
        activity.backHandler = handler
    }
}
