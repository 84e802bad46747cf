/*
 * Drives the play/pause badge and duration label for one feed item inside a card. setAudioItem
 * resets and configures both views for the bound item: audio and video items get the badge, only
 * audio makes it clickable, and only video shows a duration. While the view is attached with an
 * audio item bound, onPlaybackStateChanged listens to the shared MediaPlaybackBridge so the badge
 * turns to pause when that item plays. The attach and detach listeners read audioItem at that
 * moment, so binding an item after attach does not register until the next attach.
 */
package feed.cards

import android.annotation.SuppressLint
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ads2.SectionActionHandler
import flipboard.core.R
import flipboard.model.FeedItem
import media.playback.MediaPlaybackBridge
import app.feed.PlayableItem
import app.feed.FeedItem2
import app.feed.Video
import app.feed.VideoItem
import app.util2.AndroidUtils

class PlaybackItemViewHolder(itemView: View, private val actionHandler: SectionActionHandler) {

    private val playPauseIcon = itemView
        .findViewById<ImageView>(R.id.package_item_playback_play_pause_icon)

    private val durationView = itemView
        .findViewById<TextView>(R.id.package_item_playback_duration)

    /**
     * Currently bound item, read by setAudioItem, the attach/detach listeners and the playback
     * callback.
     */
    private var audioItem: FeedItem2<FeedItem>? = null

    private var listenerRegistered = false

    init {
        itemView.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener {

            @SuppressLint("CheckResult")
            override fun onViewAttachedToWindow(v: View) {
                // Only audio items need playback updates, so video and other items never register
                // a listener.
                if (audioItem is PlayableItem<*>) {
                    MediaPlaybackBridge.getOrCreate(v.context)
                        .addPlaybackStateListener(::onPlaybackStateChanged)
                    listenerRegistered = true
                }
            }

            @SuppressLint("CheckResult")
            override fun onViewDetachedFromWindow(v: View) {
                if (listenerRegistered) {
                    MediaPlaybackBridge.getOrCreate(v.context)
                        .removePlaybackStateListener(::onPlaybackStateChanged)
                    listenerRegistered = false
                }
            }

        })
    }

    private fun onPlaybackStateChanged(id: String?, playing: Boolean) {
        // The bridge reports state for whatever id changed, so comparing against the bound item's
        // id keeps other items' playback from changing this badge.
        val curItem = (audioItem as? PlayableItem<FeedItem>)?.let { it.id == id } ?: false
        // Example: playing=true for id "a" while "b" is bound gives curItem=false, so the play
        // indicator stays.
        val icon = when (playing && curItem) {
            true -> R.drawable.ic_pause_overlay
            false -> R.drawable.ic_video_indicator
        }
        playPauseIcon.setImageResource(icon)
    }

    fun setAudioItem(item: FeedItem2<FeedItem>?) {
        audioItem = item

        // Starts every bind from the play indicator so a recycled view never keeps a pause icon
        // from its previous item.
        playPauseIcon.setImageResource(R.drawable.ic_video_indicator)

        // Video items show the same indicator but get no click handler below.
        val showVideoIcon = item is PlayableItem<*> || item is Video<*>

        playPauseIcon.visibility = if (showVideoIcon) {
            View.VISIBLE
        } else {
            View.GONE
        }

        if (item is PlayableItem<*>) {
            playPauseIcon.setOnClickListener {
                onPlayPauseClicked(item, it)
            }
        } else {
            playPauseIcon.setOnClickListener(null)
            // Clearing the listener does not reset clickability, so this stops the icon from still
            // taking taps.
            playPauseIcon.isClickable = false
        }

        // Only video items yield a duration, treated as seconds: 125 becomes "2:05"; audio, other
        // items and null give null.
        val duration = (item as? VideoItem<*>)?.duration?.run {
            DateUtils.formatElapsedTime(this.toLong())
        }

        // durationView is handled as possibly absent, so layouts without it skip the label.
        durationView?.let {
            AndroidUtils.setTextOrHide(it, duration)
        }
    }

    private fun onPlayPauseClicked(item: FeedItem2<FeedItem>?, view: View) {
        actionHandler.playPause(item as PlayableItem<FeedItem>)
    }

    /**
     * Hides both views without clearing audioItem or any registered playback listener.
     */
    fun hide() {
        playPauseIcon.visibility = View.GONE
        durationView?.visibility = View.GONE
    }

}
