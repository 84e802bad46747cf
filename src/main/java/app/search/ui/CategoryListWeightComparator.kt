/*
 * Orders search result items by descending categoryListWeight, since the arguments are swapped
 * before comparing.
 */
package app.search.ui

import flipboard.model.SearchResultItem

class CategoryListWeightComparator : Comparator<SearchResultItem> {
    override fun compare(first: SearchResultItem, second: SearchResultItem): Int {
        return compareValues(second.categoryListWeight, first.categoryListWeight)
    }
}
