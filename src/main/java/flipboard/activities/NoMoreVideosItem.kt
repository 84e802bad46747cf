/*
 * Marker row in the TV list signalling no further videos.
 */
package flipboard.activities

class NoMoreVideosItem : TvListItem(VideoRowType.NO_MORE_VIDEOS)
