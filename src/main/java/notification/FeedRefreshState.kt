/*
 * Pairs a possibly absent feed section with whether it is refreshing, false by default.
 */
package notification

import flipboard.service.Section

class FeedRefreshState(val feed: Section?, val isRefreshing: Boolean = false)
