/*
 * Relaunches the app by scheduling an alarm that opens LaunchActivity in a fresh task and then
 * killing the current process. showRestartDialog asks the user first and calls restartApp only
 * from its positive button.
 */
package app.settings

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.core.content.ContextCompat
import app.ads2.setTitleUpperCase
import app.util.PendingIntentFlags
import dialog.AlertDialogBuilder
import flipboard.activities.LaunchActivity
import flipboard.core.R

object AppRestarter {

    fun restartApp(context: Context) {
        val mStartActivity = Intent(context, LaunchActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code 0 before
        // creating this one.
        val pendingIntent = PendingIntent.getActivity(context, 0, mStartActivity, PendingIntentFlags.withMutability(PendingIntent.FLAG_CANCEL_CURRENT, false))
        // The alarm fires about 100 ms later on the wall clock; if no AlarmManager is returned,
        // the process is still killed.
        ContextCompat.getSystemService(context, AlarmManager::class.java)?.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        (context as? Activity)?.moveTaskToBack(true)
        // This must come last, because nothing in this process runs after it.
        Process.killProcess(Process.myPid())
    }

    /**
     * When message is null, the restart_dialog_text string is shown; the negative button only
     * dismisses.
     */
    fun showRestartDialog(context: Context, title: String, message: String? = null) {
        AlertDialogBuilder(context)
            .setTitleUpperCase(title)
            .setMessage(message?: context.getString(R.string.restart_dialog_text))
            .setPositiveButton("Close App") { _, _ ->
                restartApp(context)
            }
            .setNegativeButton(R.string.restart_dialog_button_later, null)
            .show()
    }
}
