/*
 * Search list row wrapping a single SearchResultItem.
 */
package app.search.ui

import flipboard.model.SearchResultItem

class SearchItemRow(val searchResultItem: SearchResultItem) : SearchListItem(1)
