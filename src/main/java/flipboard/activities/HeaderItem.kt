/*
 * Header row in the TV list carrying only its title text.
 */
package flipboard.activities

class HeaderItem(val title: String) : TvListItem(VideoRowType.HEADER)
