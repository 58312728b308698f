/*
 * Two SystemBarController implementations that turn dark system bar icons on or off. One goes
 * through the window's insets controller and the other through the decor view's system UI
 * visibility flags. Each setter passes a single appearance bit to a shared helper that sets or
 * clears only that bit.
 */
package compat

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

/**
 * API 30 and above: the window's insets controller sets the system bar appearance.
 */
class ModernWindowController(private val window: Window) : SystemBarController {
    override fun setLightStatusBars(light: Boolean) = setAppearance(light, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)

    override fun setLightNavigationBars(light: Boolean) = setAppearance(light, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)

    private fun setAppearance(light: Boolean, mask: Int) {
        // The mask limits the change to this one bit, so the other bar keeps its look; with no
        // insets controller the call does nothing.
        window.insetsController?.setSystemBarsAppearance(if (light) mask else 0, mask)
    }
}

/**
 * Older releases: the decor view's system UI visibility flags.
 */
@Suppress("DEPRECATION")
class LegacyWindowController(private val window: Window) : SystemBarController {
    override fun setLightStatusBars(light: Boolean) = setFlag(light, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)

    override fun setLightNavigationBars(light: Boolean) = setFlag(light, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)

    private fun setFlag(light: Boolean, flag: Int) {
        val decorView = window.decorView
        // Read, modify and write keeps every other visibility flag as it was.
        decorView.systemUiVisibility =
            if (light) decorView.systemUiVisibility or flag else decorView.systemUiVisibility and flag.inv()
    }
}
