/*
 * Adds the review part of a lazy list, made of a ranking option row followed by an inclusive
 * filter section and an exclusive one. invoke delegates to addReviewFilterItems, which always
 * emits these three parts in that order. Each section has its own expanded state and toggle
 * action, and both share onFilterToggle for removing a filter. Each section also gets an onEmpty
 * action that reports its own filter type to onFilterSelected.
 */
package app.customfeed

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import eb.BoardRanking

internal class ReviewFilterItems(
    private val filters: List<FilteredFeedSource>,
    private val onFilterToggle: (FilteredFeedSource, Boolean) -> Unit,
    private val presenter: CustomFeedPresenter,
    private val boardRanking: BoardRanking,
    private val onBoardRankingSelected: (BoardRanking) -> Unit,
    private val showContentState: MutableState<Boolean>,
    private val onFilterSelected: (FilterType) -> Unit,
    private val excludeContentState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        addReviewFilterItems(scope)
    }

    private fun addReviewFilterItems(scope: LazyListScope) {
        // This fixed key must stay unique in the list.
        scope.item(key = "review_sorting_option") {
            presenter.LandingPageRankingOption(
                ranking = boardRanking,
                onRankingSelected = onBoardRankingSelected,
            )
        }
        // Each filter lands in at most one of the two sections. A filter whose source type is not
        // in defaultSourceTypes appears in neither.
        val showContent = filters.filter {
            it.filterType == FilterType.Inclusive && FeedSourceFilters.defaultSourceTypes.contains(
                it.sourceType,
            )
        }
        CustomFeedViews.reviewFilterSection(
            scope = scope,
            header = "Show me content with:",
            sources = showContent,
            feedSources = true,
            expanded = CustomFeedPresenter.readFlag(showContentState),
            onToggle = InclusiveToggleAction(showContentState),
            onRemove = onFilterToggle,
            onEmpty = InclusiveSelectAction(onFilterSelected),
        )
        val excludeContent = filters.filter {
            it.filterType == FilterType.Exclusive && FeedSourceFilters.defaultSourceTypes.contains(
                it.sourceType,
            )
        }
        // The exclusive section uses readFlagAlt and ExclusiveToggleAction, the Alt counterparts
        // of the inclusive section's readFlag and InclusiveToggleAction.
        CustomFeedViews.reviewFilterSection(
            scope = scope,
            header = "Don't show me content with:",
            sources = excludeContent,
            feedSources = true,
            expanded = CustomFeedPresenter.readFlagAlt(excludeContentState),
            onToggle = ExclusiveToggleAction(excludeContentState),
            onRemove = onFilterToggle,
            onEmpty = ExclusiveSelectAction(onFilterSelected),
        )
    }
}
