package flipboard.model

import base.BaseModel

/** model for a `FeedItemStream`  */
class FeedItemStream(val stream: List<FeedItem>?) : BaseModel()
