package app.screen

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import app.core.MathUtil

/**
 * The rate dialog's buttons. Choice 0 (Rate) opens the app's store page; both 0 and 1 (No thanks)
 * turn the prompt off for good.
 */
class DialogClickListener(private val activity: ScreenActivity, private val choice: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (choice == 0) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
            } catch (e: ActivityNotFoundException) {
                MathUtil.logException(e)
            }
        }
        activity.settings.saveShowRateCount(-1)
        dialog.dismiss()
    }
}

/**
 * Not now: closes the dialog and keeps the count, so the prompt comes back.
 */
class DialogNeutralListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
