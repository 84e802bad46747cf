/*
 * Passes a search item only when both categoryList and categoryTitle contain non-whitespace text.
 */
package flipboard.service

import flipboard.model.SearchResultItem
import io.reactivex.rxjava3.functions.Predicate
internal object SearchItemCategoryFilter : Predicate<SearchResultItem> {
    override fun test(item: SearchResultItem): Boolean = item.categoryList.isNullOrBlank().not() && item.categoryTitle.isNullOrBlank().not()
}
