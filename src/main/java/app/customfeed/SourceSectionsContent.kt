/*
 * Adds one lazy-list section per source type for the given feed sources, in the order Topics, RSS
 * Feeds, Magazines, Profiles, and skips any type with no entries. Every section is shown checked
 * and without filter icons, and all of them route toggles to one shared callback.
 */
package app.customfeed

import androidx.compose.foundation.lazy.LazyListScope

internal class SourceSectionsContent(
    private val feedSources: List<FeedSource>,
    private val onSourceToggle: (FeedSource, Boolean) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        addSourceSections(scope)
    }

    private fun addSourceSections(scope: LazyListScope) {
        // Filtering keeps input order, so the sources Topic A, Magazine M, Topic B yield a Topics
        // section of A then B.
        val topics = feedSources.filter { it.sourceType == FeedSourceType.Topic }
        if (topics.isNotEmpty()) {
            CustomFeedViews.sourceSection(
                scope, "Topics", topics, isChecked = true,
                showFilterIcon = false, onClick = onSourceToggle
            )
        }

        val rssFeeds = feedSources.filter { it.sourceType == FeedSourceType.RssFeed }
        if (rssFeeds.isNotEmpty()) {
            CustomFeedViews.sourceSection(
                scope, "RSS Feeds", rssFeeds, isChecked = true,
                showFilterIcon = false, onClick = onSourceToggle
            )
        }

        val magazines = feedSources.filter { it.sourceType == FeedSourceType.Magazine }
        if (magazines.isNotEmpty()) {
            // Magazines go through magazineSection, while the other three groups share
            // sourceSection.
            CustomFeedViews.magazineSection(
                scope, "Magazines", magazines, isChecked = true,
                showFilterIcon = false, onClick = onSourceToggle
            )
        }

        val profiles = feedSources.filter { it.sourceType == FeedSourceType.Profile }
        if (profiles.isNotEmpty()) {
            CustomFeedViews.sourceSection(
                scope, "Profiles", profiles, isChecked = true,
                showFilterIcon = false, onClick = onSourceToggle
            )
        }
    }
}
