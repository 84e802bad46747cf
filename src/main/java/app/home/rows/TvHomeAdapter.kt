/*
 * Turns the TV home's content groups into a flat list of rows for a RecyclerView. setContents
 * walks the groups in order, appends header, carousel and grid row items, then tells the adapter
 * to rebind everything. Each RowItem carries its ViewType, whose ordinal is the view type int that
 * RecyclerView passes back to onCreateViewHolder to pick a holder. Every holder receives the
 * shared TvHomeView.Listener for clicks.
 */
package app.home.rows

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.model.ConfigSection
import flipboard.model.FlipboardTvContentGroup
import flipboard.model.toVideoItem
import flipboard.service.ConfigSettingStore
import flipboard.service.Section

internal class TvHomeAdapter(private val context: Context, private val eventHandler: TvHomeView.Listener) :
    RecyclerView.Adapter<RowViewHolder>() {
    companion object {
        /**
         * The ordinals double as RecyclerView view type ints, so getItemViewType and
         * onCreateViewHolder must both go through this enum.
         */
        internal enum class ViewType {
            GROUP_HEADER,
            ITEM_CAROUSEL_LARGE,
            ITEM_CAROUSEL_SMALL,
            SECTION_GRID_ROW,
            PUBLISHER_GRID_ROW,
            SECTION_ROW
        }
    }

    /**
     * Rebuilt from scratch by each setContents call; adapter positions index straight into it.
     */
    private val items: MutableList<RowItem> = mutableListOf()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType.ordinal
    }

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
        // The int is the ordinal produced by getItemViewType, so indexing values() recovers the
        // same constant.
        return when (ViewType.values()[viewType]) {
            ViewType.GROUP_HEADER -> HeaderViewHolder(parent, eventHandler)
            ViewType.ITEM_CAROUSEL_LARGE,
            ViewType.ITEM_CAROUSEL_SMALL -> CarouselRow(parent, eventHandler, ViewType.values()[viewType])
            ViewType.SECTION_GRID_ROW -> SectionGridRow(parent, eventHandler)
            ViewType.PUBLISHER_GRID_ROW -> PublisherGridRow(parent, eventHandler)
            ViewType.SECTION_ROW -> SectionRow(parent, eventHandler)
        }
    }

    /**
     * Rebuilds the rows from contents in order. A group with a remoteId becomes a header plus a
     * video carousel from its matching feed section. Otherwise a group with a subhead becomes a
     * header plus grid rows from configSections, and a null configSections skips such groups.
     */
    fun setContents(
        contents: List<FlipboardTvContentGroup>,
        feedSections: List<Section>,
        configSections: List<ConfigSection>?
    ) {
        items.clear()
        // Holds the source URLs of videos already placed, so a video found in several feed
        // sections appears only in the first carousel that takes it.
        val videoIds = LinkedHashSet<String>()
        contents.forEachIndexed { index, section ->
            when {
                section.remoteId != null -> {
                    // Only the first feed section whose remote id matches is used; with no match
                    // the group adds no rows.
                    feedSections.firstOrNull { s -> s.matchesRemoteId(section.remoteId) }?.let { sectionObject ->
                        val videoItems = sectionObject.items.asSequence().filter { item ->
                            item.isVideo && !videoIds.contains(item.sourceURL) && item.sourceDomain != "youtube.com"
                        }.mapNotNull { it.toVideoItem(false) }.take(ConfigSettingStore.getConfig().flipboardTVMaxItemsToShow)
                            .toList()
                        // Videos from youtube.com or already used are filtered out and the rest
                        // capped at flipboardTVMaxItemsToShow; an empty result drops the whole
                        // group, header included.
                        if (videoItems.isNotEmpty()) {
                            videoIds.addAll(videoItems.mapNotNull { video -> video.value.sourceURL })
                            val title = sectionObject.title ?: context.getString(R.string.placeholder_title)
                            // Giving the header a link makes its view-all control visible.
                            val link = ValidSectionLink(
                                remoteId = sectionObject.remoteId,
                                title = title
                            )
                            items.add(
                                HeaderItem(title, link)
                            )
                            // Only the group at index 0 of contents gets the large carousel, so if
                            // contents[0] has no remoteId or yields no videos, every carousel is
                            // small.
                            items.add(
                                CarouselItem(
                                    items = videoItems,
                                    sectionId = sectionObject.remoteId,
                                    viewType = if (index == 0) {
                                        ViewType.ITEM_CAROUSEL_LARGE
                                    } else {
                                        ViewType.ITEM_CAROUSEL_SMALL
                                    }
                                )
                            )
                        }
                    }
                }
                // Checked only when remoteId is null, so a group with both fields is always
                // treated as a feed carousel.
                section.subhead != null && configSections != null -> {
                    val categories = configSections.filter { s ->
                        s.isInSubheadGroup(section.subhead)
                    }
                    if (categories.isNotEmpty()) {
                        // Subheads other than the empty one and Publishers add nothing, even when
                        // categories matched.
                        when (section.subhead) {
                            "" -> {
                                items.add(HeaderItem(context.getString(R.string.flipboard_tv_group_categories)))
                                // Rows of up to three, so seven categories give rows of 3, 3 and
                                // 1.
                                categories.chunked(3) { sections: List<ConfigSection> ->
                                    val gridSections = sections.map { section ->
                                        ValidSectionLink(
                                            remoteId = section.remoteid.toString(),
                                            title = section.title,
                                            image = section.brick?.imageURL?.let { imageUrl ->
                                                ValidImage.create(largeURL = imageUrl)
                                            }
                                        )
                                    }
                                    val gridItem = SectionGridRowItem(gridSections)
                                    items.add(gridItem)
                                }
                            }
                            "Publishers" -> {
                                items.add(HeaderItem(context.getString(R.string.flipboard_tv_group_publishers)))
                                // Chunks of four are made before filtering, so entries whose
                                // remoteid is not a non-blank String leave short rows. For
                                // example, a chunk with one such entry yields three links, and a
                                // chunk with all entries dropped still adds a row with an empty
                                // list.
                                categories.chunked(4) { sections: List<ConfigSection> ->
                                    val gridSections = sections.mapNotNull { section ->
                                        (section.remoteid as? String)?.takeIf { it.isNotBlank() }
                                            ?.let { remoteId ->
                                                ValidSectionLink(
                                                    remoteId = remoteId,
                                                    title = section.title
                                                        ?: context.getString(R.string.placeholder_title),
                                                    image = ValidImage.create(largeURL = section.imageURL)
                                                )
                                            }
                                    }
                                    val gridItem = PublisherGridRowItem(gridSections)
                                    items.add(gridItem)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Rebinds every row because the list was replaced wholesale.
        notifyDataSetChanged()
    }
}
