/*
 * Builds the add-source part of a lazy list by splitting the given sources by type into Topics,
 * RSS Feeds, Magazines and Profiles sections, added in that order. An instance can be passed
 * wherever a LazyListScope function is expected, and invoke just delegates to addSourceSections.
 * Each section reads its expanded flag through SourceFilterToggles from its own MutableState. Each
 * section is also given a toggle action that writes the negation of that flag back to the same
 * state.
 */
package app.customfeed

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each MutableState backs one section's expanded flag, while onSourceClick is shared by all four
 * sections and queryText feeds the RSS footer.
 */
internal class AddSourceSections(
    private val searchState: SourceSearchState,
    private val sources: List<FeedSource>,
    private val onSourceClick: (FeedSource, Boolean) -> Unit,
    private val topicsState: MutableState<Boolean>,
    private val rssState: MutableState<Boolean>,
    private val queryText: String,
    private val onQueryChange: (String) -> Unit,
    private val magazinesState: MutableState<Boolean>,
    private val profilesState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        addSourceSections(scope)
    }

    private fun addSourceSections(scope: LazyListScope) {
        // With loaded search results every section is shown, even when empty.
        val searching = searchState is SourceSearchState.Loaded

        // Outside a loaded search a section is added only if its type has at least one source; for
        // example 2 topics and no RSS feeds gives a Topics section and no RSS section or footer.
        val topics = sources.filter { it.sourceType == FeedSourceType.Topic }
        if (searching || topics.isNotEmpty()) {
            CustomFeedViews.filterSection(
                scope = scope,
                header = "Topics",
                sources = topics,
                feedSources = true,
                expanded = SourceFilterToggles.readTopics(topicsState),
                onToggle = TopicSourcesToggleAction(topicsState),
                noResultsText = "No topics in search results",
                onItemClick = onSourceClick,
            )
        }

        // Only this section sets maximumItemsCount, to 5, and passes a null noResultsText.
        val rss = sources.filter { it.sourceType == FeedSourceType.RssFeed }
        if (searching || rss.isNotEmpty()) {
            CustomFeedViews.filterSection(
                scope = scope,
                header = "RSS Feeds",
                sources = rss,
                feedSources = true,
                expanded = SourceFilterToggles.readRss(rssState),
                maximumItemsCount = 5,
                onToggle = RssSourcesToggleAction(rssState),
                noResultsText = null,
                onItemClick = onSourceClick,
            )
            // The footer is added only during a loaded search, which is what lets searchState be
            // read as Loaded for rssFeedStatus; the query text is passed as the feed URL. Its
            // fixed key must stay unique in the list, so this builder should run once per
            // LazyListScope.
            if (searching) {
                scope.item(key = "add_rss_feed_footer") {
                    CustomFeedViews.addRssEntryItem(
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                        rssFeedStatus = searchState.rssFeedStatus.value,
                        rssFeedUrl = queryText,
                        onQueryChange = onQueryChange,
                    )
                }
            }
        }

        // Magazines go through magazineSection instead of filterSection, but use the same show
        // rule.
        val magazines = sources.filter { it.sourceType == FeedSourceType.Magazine }
        if (searching || magazines.isNotEmpty()) {
            CustomFeedViews.magazineSection(
                scope = scope,
                header = "Magazines",
                sources = magazines,
                feedSources = true,
                expanded = SourceFilterToggles.readMagazines(magazinesState),
                onToggle = MagazineSourcesToggleAction(magazinesState),
                noResultsText = "No magazines in search results",
                onItemClick = onSourceClick,
            )
        }

        val profiles = sources.filter { it.sourceType == FeedSourceType.Profile }
        if (searching || profiles.isNotEmpty()) {
            CustomFeedViews.filterSection(
                scope = scope,
                header = "Profiles",
                sources = profiles,
                feedSources = true,
                expanded = SourceFilterToggles.readProfiles(profilesState),
                onToggle = ProfileSourcesToggleAction(profilesState),
                noResultsText = "No profiles in search results",
                onItemClick = onSourceClick,
            )
        }
    }
}
