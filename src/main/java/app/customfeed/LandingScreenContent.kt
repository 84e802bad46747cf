/*
 * Fills a lazy list with the landing screen: a header item showing the chosen ranking, then up to
 * two filter grids. Filters are split by type into included and excluded groups, each keeping only
 * entries whose source type is one of the default source types. Each grid is added only when its
 * group is non-empty. Tapping any filter chip hands its source to onFilterSelected.
 */
package app.customfeed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import eb.BoardRanking
import com.flipboard.ui.core.R
import typography.TextStyles.ListStyles
import typography.TextStyles.ReadingStyles

internal class LandingScreenContent(
    private val filters: List<FilteredFeedSource>,
    private val presenter: CustomFeedPresenter,
    private val ranking: BoardRanking,
    private val onFilterSelected: (FeedSource) -> Unit
) : (LazyListScope) -> Unit {

    override fun invoke(lazyListScope: LazyListScope) {

        // The fixed key keeps this header's identity stable across recompositions of the list.
        lazyListScope.item(key = "rankingSelectionItem") {

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Static heading for the ranking label that follows.
                Text(
                    "Sorting Option:",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    color = colorResource(id = R.color.text_primary),
                    style = ListStyles.listTitleStyle
                )
                // Shows the presenter's label for the current ranking under the heading.
                Text(
                    modifier = Modifier
                        .padding(start = 8.dp, end = 8.dp, top = 0.dp, bottom = 8.dp),
                    text = presenter.rankingTitleOf(ranking),
                    color = colorResource(id = R.color.text_primary),
                    style = ReadingStyles.captionStyle
                )
            }
        }


        // Example: with Inclusive and Exclusive filters but none of a default source type, both
        // groups are empty and only the header item is emitted.
        filters.let { FeedFilters ->

            val inclusiveFiltersSources =
                FeedFilters.filter { it.filterType == FilterType.Inclusive && FeedSourceFilters.defaultSourceTypes.contains(
                        it.sourceType
                    ) }

            if (inclusiveFiltersSources.isNotEmpty()) {


                // Grid of included filters, shown expanded without a collapsible header.
                lazyListScope.filterFlowGrid(
                    filterSource = "Show me content with:",
                    feedFilters = inclusiveFiltersSources,
                    enableExpandableHeader = false,
                    shouldExpand = true,
                    0,
                    null,
                    onFilterClick = { filterSource, _ ->
                        onFilterSelected(filterSource)
                    }
                )
            }

            // Same source-type check as above, applied to Exclusive filters.
            val exclusionFilterSources =
                FeedFilters.filter { it.filterType == FilterType.Exclusive && FeedSourceFilters.defaultSourceTypes.contains(
                        it.sourceType
                    ) }

            if (exclusionFilterSources.isNotEmpty()) {

                // Added after the inclusive grid, so excluded filters appear below included ones
                // when both exist.
                lazyListScope.filterFlowGrid(
                    filterSource = "Don't show me content with:",
                    feedFilters = exclusionFilterSources,
                    enableExpandableHeader = false,
                    shouldExpand = true,
                    0,
                    null,
                    onFilterClick = { filterSource, _ ->
                        onFilterSelected(filterSource)
                    }
                )
            }

        }
    }
}
