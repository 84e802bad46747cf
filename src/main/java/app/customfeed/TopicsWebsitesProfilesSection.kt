/*
 * Adds Topics, Websites and Profiles filter sections to a lazy list in that order, each built from
 * the sources of one type. invoke delegates to addFilterSections, which gives every group its
 * expanded flag read through FilterToggles and a toggle action on that group's MutableState. Each
 * group also gets a click adapter that tags every click with filterState's current filter type
 * before calling the shared onToggle.
 */
package app.customfeed

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class TopicsWebsitesProfilesSection(
    private val sources: List<FeedSource>,
    private val topicsState: MutableState<Boolean>,
    private val onToggle: (FilterType, FeedSource, Boolean) -> Unit,
    private val filterState: FilterState,
    private val websitesState: MutableState<Boolean>,
    private val profilesState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        addFilterSections(scope)
    }

    private fun addFilterSections(scope: LazyListScope) {
        // Unlike the add-source sections, each section here is added even when its group is empty.
        // For example, a list holding only profiles still yields Topics and Websites sections,
        // with their no-results text passed along.
        val topics = sources.filter { it.sourceType == FeedSourceType.Topic }
        CustomFeedViews.filterSection(
            scope = scope,
            header = "Topics",
            sources = topics,
            feedSources = true,
            expanded = FilterToggles.readTopics(topicsState),
            onToggle = TopicsToggleAction(topicsState),
            noResultsText = "No topics in search results",
            onItemClick = TopicFeedSourceClick(onToggle, filterState),
        )
        // Domain sources are the ones listed under the Websites header.
        val websites = sources.filter { it.sourceType == FeedSourceType.Domain }
        CustomFeedViews.filterSection(
            scope = scope,
            header = "Websites",
            sources = websites,
            feedSources = true,
            expanded = FilterToggles.readWebsites(websitesState),
            onToggle = WebsitesToggleAction(websitesState),
            noResultsText = "No websites in search results",
            onItemClick = WebsiteFeedSourceClick(onToggle, filterState),
        )
        val profiles = sources.filter { it.sourceType == FeedSourceType.Profile }
        CustomFeedViews.filterSection(
            scope = scope,
            header = "Profiles",
            sources = profiles,
            feedSources = true,
            expanded = FilterToggles.readProfiles(profilesState),
            onToggle = ProfilesToggleAction(profilesState),
            noResultsText = "No profiles in search results",
            onItemClick = ProfileFeedSourceClick(onToggle, filterState),
        )
    }
}
