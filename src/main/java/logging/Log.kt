/*
 * Adds log() to every Throwable, passing it to MathUtil.logException and returning that call's
 * result.
 */
package logging

import app.core.MathUtil

fun Throwable.log() = MathUtil.logException(this)
