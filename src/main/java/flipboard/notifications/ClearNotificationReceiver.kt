/*
 * Runs when the user swipes away a push notification: forgets the messages grouped under that
 * notification, so the next message of the group starts a new notification.
 */
package flipboard.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.notify.NotificationHelper

class ClearNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra("extra_clear_id", -1)
        if (id != -1) {
            NotificationHelper.dismiss(context, id)
        }
    }
}
