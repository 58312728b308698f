package com.soltavan.klaserlevel.activity

import base.BackPressedCallback
import base.BaseActivity

object BackPressedDispatcher {
    /** Registers callback for the activity's system Back key. */
    @JvmStatic
    fun addCallback(activity: BaseActivity, callback: BackPressedCallback) {
        activity.backHandler = callback
    }
}
