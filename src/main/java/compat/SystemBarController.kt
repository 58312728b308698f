package compat

/**
 * Controls the system bars' appearance.
 */
interface SystemBarController {
    /** Light status bar: dark icons for a light page. */
    fun setLightStatusBars(light: Boolean)

    /** Light navigation bar: dark icons for a light page. */
    fun setLightNavigationBars(light: Boolean)
}
