package flipboard.activities

import feed.PlayableVideo
import flipboard.model.FeedItem

class VideoItem(val videoItem: PlayableVideo<FeedItem>) : TvListItem(TvListItemType.VIDEO_ITEM)
