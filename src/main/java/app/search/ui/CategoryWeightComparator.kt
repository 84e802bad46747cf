package app.search.ui

import flipboard.model.SearchResultItem

class CategoryWeightComparator : Comparator<SearchResultItem> {
    override fun compare(p0: SearchResultItem, p1: SearchResultItem): Int {
        return compareValues(p1.categoryWeight, p0.categoryWeight)
    }
}
