package flipboard.model

import base.BaseModel

/** Feed display settings of the new feed layout. */
class NglFeedConfig(
    val hideHeaderBrackets: Boolean = false,
) : BaseModel()
