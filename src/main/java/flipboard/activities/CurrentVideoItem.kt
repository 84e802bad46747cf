/*
 * List row holding the current video, with row type CURRENT_VIDEO_INFO.
 */
package flipboard.activities

import app.feed.Video
import flipboard.model.FeedItem

class CurrentVideoItem(val videoItem: Video<FeedItem>) : TvListItem(VideoRowType.CURRENT_VIDEO_INFO)
