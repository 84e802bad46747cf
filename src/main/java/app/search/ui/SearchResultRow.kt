package app.search.ui

import flipboard.model.SearchResultItem

/**
 * Search list row wrapping a single SearchResultItem.
 */
class SearchResultRow(val searchResultItem: SearchResultItem) : SearchListItem(2)
