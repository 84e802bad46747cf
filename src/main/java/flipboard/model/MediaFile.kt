package flipboard.model

import base.BaseModel

/** A video rendition of a VAST creative. */
class MediaFile(
    val uri: String?,
    val type: String?,
    val width: Int = 0,
    val height: Int = 0,
    val bitrate: Int = 0
) : BaseModel()
