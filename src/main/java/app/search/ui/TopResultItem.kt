/*
 * Search list row wrapping the SearchResultItem shown as top result.
 */
package app.search.ui

import flipboard.model.SearchResultItem

class TopResultItem(val searchResultItem: SearchResultItem) : SearchListItem(0)
