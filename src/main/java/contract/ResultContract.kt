package contract

import android.content.pm.PackageManager

/**
 * A runtime permission request: the permissions to ask for, and whether the answer at resultIndex
 * granted its permission.
 */
class ResultContract(private val resultIndex: Int) {
    fun createInput(permission: String): Array<String> = arrayOf(permission)

    fun parseResult(grantResults: IntArray): Boolean =
        grantResults.getOrNull(resultIndex) == PackageManager.PERMISSION_GRANTED
}
