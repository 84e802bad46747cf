/*
 * Binds a playable video into a list row: cover image, title, duration, publisher name and avatar,
 * and relative timestamp. Clicking the row passes the bound video to the callback given to the
 * constructor.
 */
package flipboard.activities

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.support.getRelativeTime
import app.feed.FeedItem2
import app.feed.VideoItem as PlayableVideo
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.util.ImageLoader
import app.util2.setTextOrHide

class VideoViewHolder(
    parent: ViewGroup, onClickVideo: (FeedItem2<FeedItem>) -> Unit
) : BaseViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.tv_player_item_video, parent, false)
) {
    private val mediaView = itemView.findViewById<FLMediaView>(R.id.tv_player_item_video_media)
    private val titleView = itemView.findViewById<TextView>(R.id.tv_player_item_video_title)
    private val durationView = itemView.findViewById<TextView>(R.id.tv_player_item_playback_duration)
    private val publisherView = itemView.findViewById<TextView>(R.id.tv_player_item_video_publisher_name)
    private val avatarView = itemView.findViewById<FLMediaView>(R.id.tv_player_item_video_publisher_avatar)
    private val timestampView = itemView.findViewById<TextView>(R.id.tv_player_item_video_timestamp)

    /**
     * Set on every bind; the click listener reads it, so a recycled holder reports the video it
     * shows now.
     */
    private lateinit var videoItem: PlayableVideo<FeedItem>

    init {
        itemView.setOnClickListener { onClickVideo(videoItem) }
    }

    override fun bind(item: TvListItem) {
        // Only VideoItem rows may reach this holder; any other TvListItem fails the cast.
        videoItem = (item as VideoItem).videoItem
        ImageLoader.with(itemView.context).load(videoItem.coverImage).into(mediaView)
        titleView.text = videoItem.title
        videoItem.authorSectionLink.let {
            publisherView.text = it?.title
            // Duration is in seconds, so 125 is shown as "02:05"; a null duration is passed on as
            // null.
            setTextOrHide(durationView, videoItem.duration?.let { DateUtils.formatElapsedTime(it.toLong()) })
            // The avatar is hidden when there is no image URL. The visibility is set in both
            // branches because recycled holders may keep the state of an earlier video.
            if (it?.imageUrl != null) {
                avatarView.visibility = View.VISIBLE
                ImageLoader.with(itemView.context).circleCrop().loadUrl(it?.imageUrl).into(avatarView)
            } else {
                avatarView.visibility = View.GONE
            }
        }
        // The timestamp text is relative to now, so it becomes stale until the row is bound again.
        setTextOrHide(timestampView, videoItem.timestamp?.let { it.getRelativeTime(itemView.context, false) })
    }
}
