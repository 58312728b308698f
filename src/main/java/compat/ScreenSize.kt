/*
 * Holds a mutable width and height that both default to zero.
 */
package compat

class ScreenSize(var width: Int = 0, var height: Int = 0)
