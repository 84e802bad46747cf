/*
 * Supplies the story widgets of one section with a filtered, flattened list of feed items, and
 * tells them when a fetch starts and ends. On construction, if the current user is ready, it
 * subscribes to the section's update events, starts a feed update and watches the section's item
 * stream. Each path rebuilds items through reloadItems, then broadcasts to every medium and small
 * widget bound to this section. The loading flag is shared across events, so one start broadcast
 * pairs with one end broadcast.
 */
package flipboard.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import app.util.observeOnMainThread
import flipboard.model.FeedItem
import flipboard.service.FeedItemValidator
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipLog
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import rx.DisposableObserver
internal class WidgetSection(
    private val context: Context,
    val section: Section
) {
    /**
     * Widget-manager log channel; the debug output below is written only while it is enabled.
     */
    private val log = FlipboardWidgetManager.instance.log
    private val subscriptions: MutableList<Disposable> = ArrayList()
    /**
     * Set by the first non-section Items event of a fetch and cleared when the fetch ends. It
     * stops repeated loading broadcasts and decides whether the end broadcast is a refresh or a
     * plain update.
     */
    private var loading = false
    private var _items: List<FeedItem> = emptyList()

    val items: List<FeedItem> get() = _items

    /**
     * An item qualifies only if it validates, is not muted in this section and has nsfw equal to
     * 0. It must also be none of the storyboard, album, disco-module or recommendation kinds.
     */
    private fun isEligible(feedItem: FeedItem): Boolean =
        FeedItemValidator.isValid(feedItem) && !section.isMutedItem(feedItem)
            && !feedItem.isStoryBoard && !feedItem.isAlbum && feedItem.nsfw == 0
            && !feedItem.isDiscoMod && !feedItem.isRecommendedMagazines && !feedItem.isRecommendedTopics

    private fun sendUpdateToAll(action: String) {
        sendBroadcastTo(FlipboardWidgetMedium::class.java, action)
        sendBroadcastTo(FlipboardWidgetSmall::class.java, action)
    }

    private fun sendBroadcastTo(clazz: Class<*>, action: String) {
        val componentName = ComponentName(context, clazz.name)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val allIds = appWidgetManager.getAppWidgetIds(componentName)
        // Only widgets whose configured section id equals this section's remoteId get the
        // broadcast; widgets showing another section are skipped.
        val muteRequestIds = allIds.filter {
            FlipboardWidgetManager.instance.getSectionId(it) == section.remoteId
        }.toIntArray()

        // No intent is sent when no widget of this class shows the section.
        if (muteRequestIds.isNotEmpty()) {
            val responseIntent = Intent(context, clazz)
            responseIntent.putExtra("appWidgetIds", muteRequestIds)
            responseIntent.action = action
            context.sendBroadcast(responseIntent)
        }
    }

    /**
     * Disposes each subscription collected in the list.
     */
    fun dispose() {
        subscriptions.forEach { it.dispose() }
    }

    /**
     * Builds a new list and swaps it in at the end, so readers of items never see a half-built
     * list. Example: a group with subitems a (image) and b (no image), then c (image) and d (no
     * image), yields [a, c].
     */
    fun reloadItems() {
        val items = mutableListOf<FeedItem>()
        section.loadItemsIfEmpty()

        for (item in section.items) {
            if (isEligible(item)) {
                val subitems: List<FeedItem>? = item.items
                // A group contributes only its eligible subitems that have an image, never itself.
                // A group with null subitems falls through and is kept only if it has its own
                // image.
                if (item.isGroup && subitems != null) {
                    val validItems = subitems.filter(::isEligible).filter { it.availableImage != null }
                    items.addAll(validItems)
                } else if (item.availableImage != null) {
                    items.add(item)
                }
            }
        }

        _items = items
    }

    init {
        if (FlipboardManager.instance.currentUser.isReady()) {
            subscriptions += section.updates.events()
                .doOnNext(Consumer { feedUpdate: Section.FeedUpdate ->
                    when (feedUpdate) {
                        is Section.FeedUpdate.Items -> {
                            // Only the first item batch of a fetch sends the loading broadcast,
                            // because later batches find loading already true.
                            if (!feedUpdate.isLoadMore && !loading) {
                                // fetch start
                                sendUpdateToAll(StoryWidgetProvider.WidgetAction.ACTION_WIDGET_LOADING.keyValue)
                                loading = true
                            }
                        }
                        is Section.FeedUpdate.Empty, is Section.FeedUpdate.Failed -> {
                            // Empty and Failed both end the fetch, so widgets leave the loading
                            // state either way.
                            if (!feedUpdate.isLoadMore) {
                                // fetch end
                                if (log.isEnabled()) {
                                    Log.d(if (log == FlipLog.MAIN) FlipLog.tag() else FlipLog.tag() + ": " + log.name(), "widgetSection, fetch end")
                                }

                                // Items are rebuilt only when the section has some, so an empty
                                // fetch keeps the last list.
                                if (section.items.isNotEmpty()) {
                                    reloadItems()
                                }

                                // A refresh answers an earlier loading broadcast; when none was
                                // sent, a standard widget update is used instead.
                                val action = if (loading) {
                                    StoryWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH.keyValue
                                } else {
                                    AppWidgetManager.ACTION_APPWIDGET_UPDATE
                                }
                                sendUpdateToAll(action)
                                loading = false
                            }
                        }
                        else -> {}
                    }
                }).subscribeWith(DisposableObserver())

            // Started after the event subscription so that the fetch's start and end events are
            // observed.
            FeedUpdater.refreshSection(section, true, false)

            subscriptions += section.itemsObservable.observeOnMainThread()
                .doOnNext { newItems ->
                    if (items.isEmpty()) {
                        reloadItems()
                        sendUpdateToAll(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    }
                }.subscribeWith(DisposableObserver())
        }
    }
}
