package flipboard.service

import flipboard.model.SearchResultItem
import ro.Predicate

internal object SearchItemCategoryFilter : Predicate<SearchResultItem> {
    override fun test(item: SearchResultItem): Boolean = item.categoryList.isNullOrBlank().not() && item.categoryTitle.isNullOrBlank().not()
}
