/*
 * Null-safe readers of the first creative's linear part of a VAST document, plus a picker for the
 * widest MP4 media file.
 */
package app.ads

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

fun Vast?.clickThroughUrl(): String? {
    return this?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickThrough
}

fun Vast?.clickTrackingUrls(): List<String>? {
    return this?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickTracking
}

fun Vast?.mediaFiles(): List<MediaFile>? {
    return this?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
}

fun Vast?.trackingEvents(): List<Tracking>? {
    return this?.ad?.creatives?.firstOrNull()?.linear?.trackingEvents?.tracking
}

fun List<MediaFile>?.pickLargestMp4(): MediaFile? {
    if (this == null) return null
    // Types ending in mp4 qualify, and the greatest width wins. No match gives null.
    return this.filter { it.type?.endsWith("mp4") == true }.maxByOrNull { it.width }
}
