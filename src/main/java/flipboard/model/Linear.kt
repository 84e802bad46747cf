package flipboard.model

import base.BaseModel

/** The linear (in-stream) part of a VAST creative: media files, click-through and tracking events. */
class Linear(
    val duration: String?,
    val mediaFiles: List<MediaFile>?,
    val videoClicks: VideoClicks?,
    val trackingEvents: TrackingEvents?
) : BaseModel() {
    class VideoClicks(val clickThrough: String?, val clickTracking: List<String>?) : BaseModel()

    class TrackingEvents(val tracking: List<Tracking>?) : BaseModel()
}
