/*
 * Turns incoming push messages into system notifications, dropping unusable ones and merging
 * related ones. onMessageReceived runs the drop checks and passes accepted messages to
 * postNotification. postNotification picks a group id, loads that id's earlier messages from a
 * disk cache, builds and shows a notification item, then writes the list back. The disk cache is
 * shared state: it holds one message list per group id and a list that maps magazine ids to ids
 * from 101 up. clearAll and dismiss remove cache entries, so later messages start a fresh group.
 * Usage events record each receipt, drop and grouped display.
 */
package app.notify

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.experiments.ExperimentsManager
import flipboard.core.R
import flipboard.model.NotificationMessage
import flipboard.notifications.ClearNotificationReceiver
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import serialization.ObjectSerializer
import wn.DiskCache
import java.io.File
import app.util.PendingIntentFlags
import app.util.nullIfBlank

object NotificationHelper {
    /**
     * The cache is built on first access, so the app context must be available before any method
     * here runs; entries live in a notifications folder under the app cache directory.
     */
    private val cacheLazy = lazy {
        val cacheDir = FlipboardManager.instance.appContext.cacheDir
        val serializer = ObjectSerializer()
        DiskCache(File(cacheDir, "notifications"), serializer)
    }
    private val cache: DiskCache by cacheLazy

    /**
     * Empties every cached group and cancels all of the app's notifications, so the next message
     * of any type starts again as a single-item notification.
     */
    fun clearAll(context: Context) {
        cache.clear()
        ContextCompat.getSystemService(context, NotificationManager::class.java)?.cancelAll()
    }

    /**
     * Forgets the cached messages for one group id and cancels its notification, so the next
     * message for that id starts a new group.
     */
    @JvmStatic
    fun dismiss(context: Context, id: Int) {
        cache.remove(cacheKey(id))
        NotificationItem.cancel(context, id)
    }

    /**
     * Entry point for a delivered push message: it always logs receipt, then either drops the
     * message with a reason or posts it.
     */
    fun onMessageReceived(context: Context, message: NotificationMessage) {
        NotificationHelper.submitReceivedEvent(message.actionURL, message.usage_event_type)

        // The drop checks run in order and the first match wins; for example, a muted actor is
        // reported as muted even when the message is also an addedPost without a magazine.
        message.group.let {
            if (it.actor?.isMuted() == true) {
                submitDroppedEvent("muted", message.actionURL, message.usage_event_type)
                return
            } else if (message.isOfKnownType() && it.actor == null) {
                submitDroppedEvent("missing actor", message.actionURL, message.usage_event_type)
                return
            } else if (it.type == "addedPost" && it.magazine == null) {
                submitDroppedEvent("missing magazine", message.actionURL, message.usage_event_type)
                return
            }
        }
        // Any casing of true in ignoreUid counts, while the uid comparison below is exact and
        // case-sensitive.
        val ignoreUid = message.ignoreUid != null && message.ignoreUid!!.equals("true", true)
        // A message is shown only when it has content text and is either flagged to skip the user
        // check or addressed to the current user's uid.
        if (!message.getContentText(context).isNullOrBlank() && (ignoreUid || (message.uid != null && message.uid == FlipboardManager.instance.currentUser.uid))) {
            postNotification(context, message)
        } else {
            // Blank text takes priority as the reported reason, so a message with no text and a
            // wrong uid is reported as no message.
            val reason = if (message.getContentText(context).isNullOrBlank()) "no message" else "bad uid"
            submitDroppedEvent(reason, message.actionURL, message.usage_event_type)
            val log = FlipLog.defaultLog
            if (log.isEnabled) {
                // The root log uses the bare tag; any other log appends its name after the tag.
                val tag = if (log != FlipLog.root) "${FlipLog.tag}: ${log.name}" else FlipLog.tag
                Log.w(tag, "unable to display notification: (uid=${message.uid}): $message [${message.actionURL}]")
            }
        }
    }

    private fun postNotification(context: Context, message: NotificationMessage) {
        // The experiment group is applied only when both the experiment id and the cell id are
        // present.
        if (message.flab_experiment_id != null && message.flab_cell_id != null) {
            ExperimentsManager.setExperimentGroup(message.flab_experiment_id!!, message.flab_cell_id!!)
        }

        // These extras travel with the notification for usage reporting; the type entry is stored
        // as null when blank.
        val args = Bundle().apply {
            putLong("timeReceived", System.currentTimeMillis())
            message.actionURL?.let { actionURL ->
                putString(UsageEvent.CommonEventData.url.toString(), actionURL)
            }
            putString(UsageEvent.CommonEventData.type.toString(), message.usage_event_type?.nullIfBlank())
        }

        // Group ids are 1 for follows and 2 for shares, 101 and up for each magazine, and 6 for
        // everything else, including unknown types and addedPost without a magazine id.
        val id: Int = when {
            !message.isOfKnownType() -> 6
            message.group.type == "followedYou" -> 1
            message.group.type == "sharedWithYou" -> 2
            // each magazine gets its own group id, starting at 101
            message.group.type == "addedPost" && message.group.magazine.magazineId != null -> {
                // A magazine keeps its position in the stored list, so the first magazine seen
                // maps to 101 and the third to 103; a new magazine is appended and the list saved
                // before its id is used.
                val magazines = cache.get("magazine_id_list", CacheIdListType()) ?: ArrayList()
                val index = magazines.indexOf(message.group.magazine.magazineId!!)
                if (index >= 0) {
                    index + 101
                } else {
                    val newId = magazines.size + 101
                    magazines.add(message.group.magazine.magazineId!!)
                    cache.put("magazine_id_list", magazines)
                    newId
                }
            }
            else -> 6
        }

        // Earlier messages for this group id since the last clear or dismiss; empty when none are
        // cached.
        val messages: ArrayList<NotificationMessage> = cache.get(cacheKey(id), CacheMessageListType()) ?: ArrayList()

        var channel = "general_flipboard"
        // A message with an action URL gets its own item with a fresh id from the shared counter
        // instead of the group id, so it is shown on its own and not merged.
        val item: NotificationItem = when {
            // handle messages with actionURL
            !message.actionURL.isNullOrBlank() -> {
                val item = if (message.largeImage != null) {
                    LargeImageNotification(NotificationItem.nextId++, message.getContentTitle(context), message.getContentText(context), message.actionURL!!, message.largeImage!!, message.dateSent, args)
                } else {
                    SmallImageNotification(NotificationItem.nextId++, message.getContentTitle(context), message.getContentText(context), message.actionURL!!, message.smallImage, message.dateSent, args)
                }
                val notification = if (message.expireAt > 0) {
                    // wrap if the message set to expire
                    ExpiringNotification(item, message.expireAt)
                } else item
                // On Android O and later, an analytics event with the message title is logged for
                // every action URL message, and a remote config flag can move it to the breaking
                // news channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val params = Bundle()
                    params.putString("item_name", message.title)
                    FlipboardManager.instance.firebaseAnalytics.logEvent("breaking_news_notification", params)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && FirebaseRemoteConfig.getInstance().getBoolean("show_in_breaking_news_channel")) {
                    channel = "breaking_news"
                }
                notification
            }
            // handle messages without actionURL and of group type
            message.isOfKnownType() -> {
                // When a known-type message has no URL, it is appended to its group's list; with
                // more than one item, the extras and a display_group event carry the count and
                // group type.
                messages.add(message)
                if (messages.size == 1) {
                    args.putInt(UsageEvent.CommonEventData.number_items.toString(), 1)
                } else {
                    args.putInt(UsageEvent.CommonEventData.number_items.toString(), messages.size)
                    args.putString(UsageEvent.CommonEventData.type.toString(), message.group.type)
                    submitDisplayGroupEvent(messages.size, message.group.type)
                }
                // The actor image is passed only for a single item, because a merged notification
                // covers several actors.
                GroupedNotification(id, message.actionURL, if (messages.size == 1) message.group.actor.image else null, buildTitle(context, id, messages), contentTexts(context, messages), args)
            }
            // handle static notifications not belongs to any group and no outgoing action
            else -> {
                // Other messages also accumulate under their group id: the first is shown as an
                // image notification with text from buildTitle, and later ones as one merged
                // notification.
                messages.add(message)
                args.putInt(UsageEvent.CommonEventData.number_items.toString(), messages.size)
                if (messages.size == 1) {
                    if (message.largeImage != null) {
                        LargeImageNotification(id, message.getContentTitle(context), buildTitle(context, id, messages), message.actionURL, message.largeImage!!, message.dateSent, args)
                    } else {
                        SmallImageNotification(id, message.getContentTitle(context), buildTitle(context, id, messages), message.actionURL, message.smallImage, message.dateSent, args)
                    }
                } else {
                    val grouped = GroupedNotification(id, message.actionURL, buildTitle(context, id, messages), contentTexts(context, messages), args)
                    args.putString(UsageEvent.CommonEventData.type.toString(), message.group.type)
                    submitDisplayGroupEvent(messages.size, message.group.type)
                    grouped
                }
            }
        }

        // The clear intent carries the item's notification id to ClearNotificationReceiver; the
        // same id is the request code, so FLAG_CANCEL_CURRENT replaces any older pending intent
        // for that notification.
        val clearIntent = Intent(context, ClearNotificationReceiver::class.java)
        clearIntent.putExtra("extra_clear_id", item.notificationId())
        item.setPendingIntent(PendingIntent.getBroadcast(context, item.notificationId(), clearIntent, PendingIntentFlags.withMutability(PendingIntent.FLAG_CANCEL_CURRENT, false)))

        // The cache is written after the item is shown, and the saved list is what the next
        // message for this group id builds on.
        item.show(context, channel)

        // update cache
        cache.put(cacheKey(id), messages)
    }

    /**
     * One text line per cached message, in arrival order.
     */
    private fun contentTexts(context: Context, messages: List<NotificationMessage>): Array<String> =
            messages.map { it.getContentText(context) }.toTypedArray()

    /**
     * The title depends on the group id and the count; for example, three follow messages give the
     * followed-multiple text with the first actor's name and 2 for the others.
     */
    private fun buildTitle(context: Context, id: Int, messages: List<NotificationMessage>): String = when (id) {
        1 -> when {
            messages.size == 1 -> messages[0].getContentText(context)
            messages.size == 2 -> context.getString(R.string.notification_title_followed_two, messages[0].group.actor.name, messages[1].group.actor.name)
            else -> context.getString(R.string.notification_title_followed_multiple, messages[0].group.actor.name, (messages.size - 1).toString())
        }
        2 -> when {
            messages.size == 1 -> messages[0].getContentText(context)
            messages.size == 2 -> context.getString(R.string.notification_title_shared_two, messages[0].group.actor.name, messages[1].group.actor.name)
            else -> context.getString(R.string.notification_title_shared_multiple, messages[0].group.actor.name, (messages.size - 1).toString())
        }
        in 101..Int.MAX_VALUE -> when {
            // Any id from 101 up is a magazine group; several posts show their count and the first
            // message's magazine text.
            messages.size == 1 -> messages[0].getContentText(context)
            else -> context.getString(R.string.notification_title_added_post_multiple, messages.size.toString(), messages[0].group.magazine.magazineText)
        }
        else -> when {
            messages.size == 1 -> messages[0].getContentText(context)
            else -> context.getString(R.string.number_new_notifications, messages.size.toString())
        }
    }

    /**
     * For example, group id 101 is stored under notification_101.
     */
    private fun cacheKey(id: Int): String = "notification_$id"

    /**
     * These Gson type tokens capture the full generic list types so that cache reads return typed
     * lists.
     */
    private class CacheMessageListType : com.google.gson.reflect.TypeToken<ArrayList<NotificationMessage>>()
    private class CacheIdListType : com.google.gson.reflect.TypeToken<ArrayList<String>>()

    /**
     * Reports a message that was not shown; itemType carries the reason text.
     */
    private fun submitDroppedEvent(itemType: String, url: String?, type: String?) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "dropped")
                .set(UsageEvent.CommonEventData.url, url)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.item_type, itemType)
                .submit()
    }

    /**
     * Sent only when a group holds more than one message.
     */
    private fun submitDisplayGroupEvent(numberItems: Int, type: String?) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "display_group")
                .set(UsageEvent.CommonEventData.number_items, numberItems)
                .set(UsageEvent.CommonEventData.type, type)
                .submit()
    }

    /**
     * Sent for every message before any filtering.
     */
    private fun submitReceivedEvent(url: String?, type: String?) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "received")
                .set(UsageEvent.CommonEventData.url, url)
                .set(UsageEvent.CommonEventData.type, type)
                .submit()
    }
}
