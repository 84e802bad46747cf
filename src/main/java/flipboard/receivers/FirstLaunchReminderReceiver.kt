/*
 * Shows a single reminder notification a day after scheduleReminder, but only if FlipboardManager
 * still reports a first launch when the alarm fires. scheduleReminder and cancelReminder both go
 * through alarmIntent. Because it rebuilds the same broadcast PendingIntent each time, with the
 * same request code and target, a second schedule replaces the first and cancel finds what was
 * scheduled. cancelReminder also removes a notification that is already posted, since it uses the
 * same fixed notification id.
 */
package flipboard.receivers

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.ads2.IntentLauncher
import app.util.PendingIntentFlags.withMutability
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Reminds a user who left the first-launch flow before finishing it. Leaving the flow schedules an
 * alarm; when it fires while the first launch is still pending, a notification opens the flow
 * again. Coming back to the flow cancels both.
 */
class FirstLaunchReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A user who has finished the first launch gets nothing, and the alarm simply lapses.
        if (!FlipboardManager.instance.isFirstLaunch()) {
            return
        }
        // The extra marks the first-launch screen as opened from the reminder notification.
        val openIntent = IntentLauncher.getFirstLaunchIntent(context, NAV_FROM)
            .putExtra("extra_from_reminder_notification", true)
        // With FLAG_UPDATE_CURRENT, a later reminder reuses the existing activity PendingIntent
        // and replaces its extras.
        val contentIntent = PendingIntent.getActivity(context, REQUEST_CODE, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT.withMutability(false))

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O; the channel is created when absent and
        // reused afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.first_launch_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // With setAutoCancel, the notification disappears once tapped.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.flipboard_status_bar)
            .setContentTitle(context.getString(R.string.first_launch_reminder_title))
            .setContentText(context.getString(R.string.first_launch_reminder_text))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        // Nothing is posted or logged while notifications are off, so the display event counts
        // only reminders actually shown.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            manager.notify(NOTIFICATION_ID, notification)
            UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, TYPE)
                .submit()
        }
    }

    companion object {
        private const val CHANNEL_ID = "general_flipboard"
        /**
         * cancelReminder removes the posted notification by this same id.
         */
        private const val NOTIFICATION_ID = 4711
        private const val REQUEST_CODE = 4712
        private const val NAV_FROM = "first_launch_reminder"
        private const val TYPE = "first_launch_reminder"
        /**
         * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, one day.
         */
        private const val DELAY_MS = 24L * 60 * 60 * 1000

        /**
         * Builds an identical broadcast PendingIntent on each call, so set replaces an earlier
         * alarm and cancel matches it.
         */
        private fun alarmIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(context, REQUEST_CODE,
                Intent(context, FirstLaunchReminderReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT.withMutability(false))

        /** Sets the reminder to go off a day from now, replacing any earlier one. */
        @JvmStatic
        fun scheduleReminder(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // An RTC alarm does not wake the device; if the device sleeps at the due time, the
            // reminder fires when it next wakes.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + DELAY_MS, alarmIntent(context))
        }

        /** Cancels a pending reminder and removes its notification. */
        @JvmStatic
        fun cancelReminder(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(alarmIntent(context))
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        }

        /** Records that the user came back to the first-launch flow from the reminder. */
        @JvmStatic
        fun handleReminderTap() {
            UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, TYPE)
                .submit()
        }
    }
}
