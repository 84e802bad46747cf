/*
 * List row holding a playable video, with row type VIDEO_ITEM.
 */
package flipboard.activities

import app.feed.VideoItem as PlayableVideo
import flipboard.model.FeedItem

class VideoItem(val videoItem: PlayableVideo<FeedItem>) : TvListItem(VideoRowType.VIDEO_ITEM)
