/*
 * Keeps one bridge object that connects a media3 MediaController to MediaPlaybackService, loads
 * and plays feed audio items on it, and reports which item is playing to registered callbacks.
 * play builds the controller on first use. It submits a usage event and sets a new media item only
 * when the item id differs from the tracked one, then starts playback. The controller's listener
 * updates currentItemId and playing from player events and passes changes to the callbacks.
 * isCurrentItem and newly added callbacks read that same state, and pause does nothing until a
 * controller exists.
 */
package media.playback

import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.concurrent.futures.await
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.feed.PlayableItem
import vn.LogTag
import app.usage.UsageEventFactory
import app.util3.HashUtils
import flipboard.core.R
import flipboard.media.MediaPlaybackService
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import androidx.media3.common.util.Util

/**
 * Bridges the main app to the mediaplayback module.
 *
 * Lazily builds and keeps a [MediaController]. Provides a listener for playback state.
 *
 * There can be only one.
 */
class MediaPlaybackBridge private constructor(context: Context) {
    /**
     * The bridge is held in a companion field for the life of the process, so only the application
     * context is stored.
     */
    private val appContext = context.applicationContext
    private var controller: MediaController? = null

    /**
     * Media id of the player's current item as last seen by PlaybackListener. It is null before
     * any event arrives or when the player has no item.
     */
    private var currentItemId: String? = null
    // True if currentItemId is actually playing
    private var playing = false
    private val listeners = mutableListOf<(String?, Boolean) -> Unit>()

    private inner class PlaybackListener : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Only these three events can change the result of shouldShowPlayButton, so other
            // events are skipped.
            if (events.containsAny(
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAYBACK_SUPPRESSION_REASON_CHANGED,
                )
            ) {
                val item = player.currentMediaItem
                // Playing is the inverse of the play-button rule. Buffering with playWhenReady set
                // counts as playing, while idle, ended, paused or suppressed counts as not
                // playing.
                val newPlaying = !Util.shouldShowPlayButton(player)
                // Callbacks fire only when the id or the flag actually changes, so repeated events
                // with the same outcome are dropped.
                if (currentItemId != item?.mediaId || playing != newPlaying) {
                    currentItemId = item?.mediaId
                    playing = newPlaying
                    if (LogTag.isLoggable()) {
                        Log.d(
                            TAG.tag, "[onEvents] item: ${currentItemId?.let { HashUtils.md5(it) }}," +
                                " isPlaying -> $playing"
                        )
                    }
                    listeners.forEach { it(currentItemId, playing) }
                }
            }
        }
    }

    /**
     * await suspends, so two play calls can both get here. Whichever finishes second releases its
     * new controller and returns the stored one, so only one PlaybackListener is ever attached.
     */
    private suspend fun buildController(): MediaController {
        val sessionToken = SessionToken(appContext,
            ComponentName(appContext, MediaPlaybackService::class.java))
        val controllerFuture = MediaController.Builder(appContext, sessionToken).buildAsync()
        val mediaController = controllerFuture.await()
        controller?.let {
            mediaController.release()
            return it
        }
        mediaController.addListener(PlaybackListener())
        controller = mediaController
        return mediaController
    }

    /**
     * Returns false for the current item while it is paused, so callers can tell "loaded" from
     * "playing".
     */
    fun isCurrentItem(audioItem: PlayableItem<FeedItem>): Boolean {
        return audioItem.id == currentItemId && playing
    }

    fun pause() {
        if (LogTag.isLoggable()) {
            Log.d(TAG.tag, "[pause] PAUSE: ${currentItemId?.let { HashUtils.md5(it) }}")
        }
        // Does nothing if play has never built a controller. The playing flag changes later,
        // through the listener.
        controller?.pause()
    }

    suspend fun play(audioItem: PlayableItem<FeedItem>, section: Section) {
        val controller = controller ?: buildController()
        // Switch to the new item if it isn't the current one
        if (audioItem.id != currentItemId) {
            UsageEventFactory.createItemEvent(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.playback,
                section,
                audioItem.value,
                null
            ).submit()
            if (LogTag.isLoggable()) {
                Log.d(TAG.tag, "[play] PREPARE: ${HashUtils.md5(audioItem.id)} (id=${audioItem.id})")
            }
            // setMediaItem replaces whatever was loaded, and prepare must run before play can
            // start the new source.
            controller.setMediaItem(buildMediaItem(audioItem, appContext))
            controller.prepare()
        }
        if (LogTag.isLoggable()) {
            Log.d(TAG.tag, "[play] PLAY: ${HashUtils.md5(audioItem.id)}")
        }
        // currentItemId is not set here. It updates only once the listener sees the resulting
        // player events.
        controller.play()
    }

    /**
     * Adds [onPlaybackStateChanged] to be notified when the current item id or its playing state
     * changes.
     *
     * [onPlaybackStateChanged] will immediately be notified with current state.
     */
    fun addPlaybackStateListener(onPlaybackStateChanged: (String?, Boolean) -> Unit) {
        listeners.add(onPlaybackStateChanged)
        // Called at once with the current state, which is (null, false) before any playback.
        onPlaybackStateChanged(currentItemId, playing)
    }

    fun removePlaybackStateListener(onPlaybackStateChanged: (String?, Boolean) -> Unit) {
        // Removal matches by equality, so the same lambda instance that was added must be passed.
        listeners.remove(onPlaybackStateChanged)
    }

    companion object {
        private val TAG = LogTag("mediaPlaybackBridge")
        private var instance: MediaPlaybackBridge? = null

        fun getOrCreate(context: Context): MediaPlaybackBridge {
            // The first caller's context is kept, and contexts passed on later calls are ignored.
            return instance ?: MediaPlaybackBridge(context).also { instance = it }
        }

        private fun buildMediaItem(
            audioItem: PlayableItem<FeedItem>,
            context: Context
        ): MediaItem {
            return MediaItem.Builder()
                .setMediaId(audioItem.id)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(audioItem.title)
                        .setArtist(audioItem.artist ?: audioItem.authorName.takeIf { it.isNotBlank() }?.let {
                            context.getString(R.string.posted_by_format, it)
                        })
                        .setAlbumTitle(audioItem.program)
                        .apply {
                            audioItem.artworkUrl?.let { image ->
                                val metrics = context.resources.displayMetrics
                                // Asks for the URL best fitting 500x500 at the screen's dpi. A
                                // null result leaves the artwork unset.
                                image.getBestUrl(
                                    500,
                                    500,
                                    metrics.xdpi,
                                    metrics.ydpi
                                )
                                    ?.toUri()
                                    ?.let {
                                        setArtworkUri(it)
                                    }
                            }
                        }
                        .build()
                )
                .setUri(audioItem.mediaUrl)
                .build()
        }
    }
}
