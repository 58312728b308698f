/*
 * Saves a bitmap as a timestamped PNG and passes the file to onSaved. It runs as a suspend
 * function that takes a CoroutineScope, which it does not use.
 */
package app.screen

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import app.core.MathUtil
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope

/**
 * Writes the bitmap as a PNG into the app's pictures folder, then hands the file to onSaved.
 */
class SaveCaptureTask(
    private val context: Context,
    private val bitmap: Bitmap,
    private val onSaved: ((File) -> Unit)?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Falls back to internal storage when getExternalFilesDir returns null.
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
            dir.mkdirs()
            val file = File(dir, "capture_" + System.currentTimeMillis() + ".png")
            // use closes the stream even if compress throws.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            MathUtil.log("saved %s", file.path)
            onSaved?.invoke(file)
        } catch (e: Exception) {
            MathUtil.logException(e)
        }
    }
}
