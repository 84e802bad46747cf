package flipboard.jira.model

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection

/** The section a report was filed from, as attached to the issue (selectedSection.json). */
data class SelectedSection(
    @com.google.gson.annotations.SerializedName("toc_data") val tocSection: TocSection = TocSection(),
    val items: List<FeedItem> = emptyList(),
    val sidebar: List<SidebarGroup>? = null,
)
