package app.search.ui

import flipboard.model.SearchResultItem

class CategoryListWeightComparator : Comparator<SearchResultItem> {
    override fun compare(p0: SearchResultItem, p1: SearchResultItem): Int {
        return compareValues(p1.categoryListWeight, p0.categoryListWeight)
    }
}
