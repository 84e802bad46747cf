package flipboard.model

import base.BaseModel

/** Feed display settings of the new feed layout. */
class NglFeedConfig(
    val remoteIds: List<String> = emptyList(),
    val hideHeaderBrackets: Boolean = false,
    /** The description the feed's header (and its share sheet) shows. */
    val headerDescription: String? = null,
) : BaseModel()
