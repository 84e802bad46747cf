/*
 * A system notification with a fixed id. Subclasses build it (off the main thread, so they may
 * decode images); show() posts it on the given channel, creating the channel when needed.
 */
package notifications

import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

abstract class BaseNotification(val id: Int) {

    abstract fun buildNotification(context: Context, channelId: String): Observable<Notification>

    /** Builds the notification and posts it; nothing is posted when notifications aren't allowed. */
    fun show(context: Context, channelId: String): Disposable {
        val appContext = context.applicationContext
        val manager = NotificationManagerCompat.from(appContext)
        if (manager.getNotificationChannelCompat(channelId) == null) {
            manager.createNotificationChannel(
                NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName(channelId)
                    .build()
            )
        }
        return buildNotification(appContext, channelId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ notification ->
                val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                if (allowed && manager.areNotificationsEnabled()) {
                    manager.notify(id, notification)
                }
            }, { })
    }

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(id)
    }
}
