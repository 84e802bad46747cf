/*
 * Turns a board's filter group into a list of sources, each tagged as included or excluded.
 * sourcesForGroup reads the board's filterGroup and sections and hands them to
 * buildFilteredSources; it returns an empty list when the board has no group. The other two
 * functions wrap a single FeedSource or recommended item in a FilteredFeedSource. The
 * FeedSourceFilters object exposes the same calls as plain members.
 */
package app.customfeed

import app.ads2.collapseWhitespace
import com.flipboard.networking.flap.data.RecommendedFilterItem
import eb.Board
import eb.FeedSection2
import eb.FilterGroup
import eb.FilterMode

fun Board.sourcesForGroup(): List<FilteredFeedSource> {
    val group = filterGroup
    val groupSources = group?.buildFilteredSources(sections).orEmpty()
    return groupSources
}

fun FilterGroup.buildFilteredSources(sectionLookup: List<FeedSection2>): List<FilteredFeedSource> {
    // When two sections share a remoteId, associateBy keeps the last one.
    val sectionsById = sectionLookup.associateBy { it.remoteId }
    val sourcesWithFilterType = mutableListOf<FilteredFeedSource>()
    // Only AND groups are expanded: ANY children include their sections, NONE children exclude them
    if (mode == FilterMode.AND) {
        // Child groups in any other mode give null and add nothing.
        groups?.forEach { group ->
            val inclusiveSources = when (group.mode) {
                FilterMode.ANY -> FilterType.Inclusive
                FilterMode.NONE -> FilterType.Exclusive
                else -> null
            }?.let { type ->
                group.sectionIds?.mapNotNull {
                    // Section ids with no matching section are dropped silently, and so are
                    // sections whose boardTopicToFeedSource returns null.
                    sectionsById[it]?.let {
                        section ->
                        val feedSource = section.boardTopicToFeedSource()
                        feedSource?.let { source -> FilteredFeedSource(type, source) }
                    }
                }
            }

            sourcesWithFilterType.addAll(
                inclusiveSources ?: emptyList()
            )
        }
    }

    // distinct uses FilteredFeedSource.equals, which also compares filterType. So a section listed
    // as both ANY [b] and NONE [b] keeps two entries, Inclusive b and Exclusive b.
    return sourcesWithFilterType.distinct()
}

fun FeedSource.withFilterType(filterType: FilterType): FilteredFeedSource {
    return FilteredFeedSource(filterType, this)
}

fun RecommendedFilterItem.fromRecommendedItem(
    filterType: FilterType,
    feedSourceType: FeedSourceType
): FilteredFeedSource {
    // A null section or title becomes an empty string here instead of failing; the title is passed
    // through collapseWhitespace first.
    val feedSource = FeedSource(
        remoteId = section ?: "",
        title = title?.collapseWhitespace() ?: "",
        imageUrl = null,
        sourceType = feedSourceType
    )
    return FilteredFeedSource(filterType, feedSource)
}

/** The functions above as members, for callers that name the file. */
object FeedSourceFilters {
    val defaultSourceTypes = listOf(
        FeedSourceType.Topic,
        FeedSourceType.Profile,
        FeedSourceType.Domain
    )

    fun sourcesForGroup(board: Board): List<FilteredFeedSource> = board.sourcesForGroup()

    fun fromRecommendedItem(item: RecommendedFilterItem, filterType: FilterType, sourceType: FeedSourceType): FilteredFeedSource =
        item.fromRecommendedItem(filterType, sourceType)
}
