/*
 * Holds fetched items plus mutable shouldFindNewTocItem and notifiedFetchEnd flags.
 */
package flipboard.service

import flipboard.model.FeedItem

internal class FetchResult(val resultItems: MutableList<FeedItem>, var shouldFindNewTocItem: Boolean, var notifiedFetchEnd: Boolean = false) {
}
