/*
 * Orders search result items by descending categoryWeight; swapping the arguments reverses the
 * natural order.
 */
package app.search.ui

import flipboard.model.SearchResultItem

class CategoryWeightComparator : Comparator<SearchResultItem> {
    override fun compare(first: SearchResultItem, second: SearchResultItem): Int {
        return compareValues(second.categoryWeight, first.categoryWeight)
    }
}
