/*
 * The system notifications NotificationHelper posts for push messages. Each kind fills in its texts
 * and images; the base opens the message through FlipboardUrlHandler when tapped (with the usage
 * bundle as extra_notification_usage), runs the delete intent when swiped away and posts itself on
 * the given channel, creating the app's channels when needed.
 */
package app.notify

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.util.PendingIntentFlags
import flipboard.core.R
import flipboard.service.FlipboardUrlHandler
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import scheduler.MainThreadScheduler

abstract class NotificationItem(
    protected val id: Int,
    protected val title: String?,
    protected val actionURL: String?,
    protected val args: Bundle?
) {
    private var deleteIntent: PendingIntent? = null

    fun notificationId(): Int = id

    /** The intent run when the user swipes the notification away. */
    open fun setPendingIntent(intent: PendingIntent) {
        deleteIntent = intent
    }

    /** The builder of this notification with its texts, style and images filled in. */
    abstract fun buildNotification(context: Context, channel: String): Observable<NotificationCompat.Builder>

    /** A builder with what every notification of the app has: icon, title, tap and delete intents. */
    protected fun baseBuilder(context: Context, channel: String, text: String?, dateSent: Long = 0): NotificationCompat.Builder =
        NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.flipboard_status_bar)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(contentIntent(context))
            .setDeleteIntent(deleteIntent)
            .apply { if (dateSent > 0) setWhen(toEpochMillis(dateSent)).setShowWhen(true) }

    private fun contentIntent(context: Context): PendingIntent {
        val intent = Intent(context, FlipboardUrlHandler::class.java)
            .setData(actionURL?.let { Uri.parse(it) })
            .putExtra("extra_notification_usage", args ?: Bundle())
            .putExtra("extra_notification_id", id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            context, id, intent,
            PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)
        )
    }

    /** Builds the notification off the main thread (images are fetched) and posts it on [channel]. */
    fun show(context: Context, channel: String) {
        val appContext = context.applicationContext
        createChannels(appContext)
        buildNotification(appContext, channel)
            .map { it.build() }
            .subscribeOn(Schedulers.io())
            .observeOn(MainThreadScheduler.mainThread())
            .subscribe({ post(appContext, it) }, { })
    }

    private fun post(context: Context, notification: Notification) {
        val manager = NotificationManagerCompat.from(context)
        val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (allowed && manager.areNotificationsEnabled()) {
            manager.notify(id, notification)
        }
    }

    companion object {
        const val CHANNEL_GENERAL = "general_flipboard"
        const val CHANNEL_BREAKING_NEWS = "breaking_news"

        /** Ids of notifications that open a link; apart from the group ids (1, 2, 6, 101 and up). */
        var nextId = 100000

        fun cancel(context: Context, id: Int) {
            NotificationManagerCompat.from(context).cancel(id)
        }

        /** Creates the app's two channels: general notifications and breaking news. */
        fun createChannels(context: Context) {
            val manager = NotificationManagerCompat.from(context)
            if (manager.getNotificationChannelCompat(CHANNEL_GENERAL) == null) {
                manager.createNotificationChannel(
                    NotificationChannelCompat.Builder(CHANNEL_GENERAL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(context.getString(R.string.notification_channel_general))
                        .build()
                )
            }
            if (manager.getNotificationChannelCompat(CHANNEL_BREAKING_NEWS) == null) {
                manager.createNotificationChannel(
                    NotificationChannelCompat.Builder(CHANNEL_BREAKING_NEWS, NotificationManagerCompat.IMPORTANCE_HIGH)
                        .setName(context.getString(R.string.notification_channel_breaking_news))
                        .build()
                )
            }
        }

        /** Times from the server may be in seconds or in milliseconds. */
        fun toEpochMillis(time: Long): Long = if (time < 100_000_000_000L) time * 1000 else time

        /** The image at [url] as a bitmap, or nothing when there is none or it can't be loaded. */
        internal fun fetchImage(context: Context, url: String?, width: Int, height: Int): Observable<List<Bitmap>> {
            if (url.isNullOrBlank()) return Observable.just(emptyList())
            return ImageLoader.with(context).load(url).fetch(width, height)
                .take(1)
                .map { listOf(it) }
                .onErrorReturnItem(emptyList())
                .defaultIfEmpty(emptyList())
        }
    }
}

/** A notification with a large picture under its text. */
class LargeImageNotification(
    id: Int,
    title: String?,
    private val text: String?,
    actionURL: String?,
    private val largeImage: String,
    private val dateSent: Long,
    args: Bundle?
) : NotificationItem(id, title, actionURL, args) {
    override fun buildNotification(context: Context, channel: String): Observable<NotificationCompat.Builder> {
        val width = context.resources.displayMetrics.widthPixels
        return fetchImage(context, largeImage, width, width / 2).map { images ->
            val builder = baseBuilder(context, channel, text, dateSent)
            val picture = images.firstOrNull()
            if (picture != null) {
                builder.setLargeIcon(picture)
                    .setStyle(NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(text))
            } else {
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
            }
        }
    }
}

/** A notification with a small picture (the sender's or the item's) beside its text. */
class SmallImageNotification(
    id: Int,
    title: String?,
    private val text: String?,
    actionURL: String?,
    private val smallImage: String?,
    private val dateSent: Long,
    args: Bundle?
) : NotificationItem(id, title, actionURL, args) {
    override fun buildNotification(context: Context, channel: String): Observable<NotificationCompat.Builder> {
        val size = context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
        return fetchImage(context, smallImage, size, size).map { images ->
            val builder = baseBuilder(context, channel, text, dateSent)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            images.firstOrNull()?.let { builder.setLargeIcon(it) }
            builder
        }
    }
}

/** Several messages of one group (follows, shares, posts to a magazine) in one notification. */
class GroupedNotification(
    id: Int,
    actionURL: String?,
    private val image: String?,
    title: String?,
    private val texts: Array<String>,
    args: Bundle?
) : NotificationItem(id, title, actionURL, args) {

    constructor(id: Int, actionURL: String?, title: String?, texts: Array<String>, args: Bundle?) :
        this(id, actionURL, null, title, texts, args)

    override fun buildNotification(context: Context, channel: String): Observable<NotificationCompat.Builder> {
        val size = context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
        return fetchImage(context, image, size, size).map { images ->
            val builder = baseBuilder(context, channel, texts.lastOrNull())
                .setNumber(texts.size)
            if (texts.size > 1) {
                val inbox = NotificationCompat.InboxStyle().setBigContentTitle(title)
                texts.reversed().forEach { inbox.addLine(it) }
                builder.setStyle(inbox)
            }
            images.firstOrNull()?.let { builder.setLargeIcon(it) }
            builder
        }
    }
}

/** Wraps a notification so the system removes it at [expireAt]. */
class ExpiringNotification(
    private val item: NotificationItem,
    private val expireAt: Long
) : NotificationItem(item.notificationId(), null, null, null) {

    override fun setPendingIntent(intent: PendingIntent) {
        super.setPendingIntent(intent)
        item.setPendingIntent(intent)
    }

    override fun buildNotification(context: Context, channel: String): Observable<NotificationCompat.Builder> =
        item.buildNotification(context, channel).map { builder ->
            val left = toEpochMillis(expireAt) - System.currentTimeMillis()
            builder.setTimeoutAfter(left.coerceAtLeast(1L))
        }
}
