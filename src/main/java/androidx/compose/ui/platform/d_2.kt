package androidx.compose.ui.platform

/**
 * Controls the system bars' appearance.
 */
interface d_2 {
    /** Light status bar: dark icons for a light page. */
    fun l(light: Boolean)

    /** Light navigation bar: dark icons for a light page. */
    fun k(light: Boolean)
}
