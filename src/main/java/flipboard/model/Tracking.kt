package flipboard.model

import base.BaseModel

/** The tracking URLs a VAST creative gives for each playback event. */
class Tracking(
    val start: List<String>? = null,
    val firstQuartile: List<String>? = null,
    val midpoint: List<String>? = null,
    val thirdQuartile: List<String>? = null,
    val complete: List<String>? = null,
    val pause: List<String>? = null,
    val resume: List<String>? = null,
    val fullscreen: List<String>? = null
) : BaseModel()
