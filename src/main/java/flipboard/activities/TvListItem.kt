/*
 * Base of the TV list rows, each tagged with its VideoRowType.
 */
package flipboard.activities

sealed class TvListItem(val viewType: VideoRowType)
