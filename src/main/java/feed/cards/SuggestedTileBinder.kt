/*
 * Fills a suggested-section tile from a FeedItem: a title with a hash prefix for topics, an image,
 * a magazine byline and a follower count, each text view hidden when it has no value. bind stores
 * the derived section and the item on the tile itself, and the click handler set up in init reads
 * them back to open that section.
 */
package feed.cards

import android.content.Context
import android.view.View
import app.ads2.SectionItemUtils
import app.ads2.formatHashPrefix
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.section.LinkRouter
import flipboard.gui.section.SectionTextHelper
import flipboard.gui.section.item.BaseTileView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

class SuggestedTileBinder(
    private val tile: BaseTileView,
    private val parentSection: Section?,
    private val navFrom: String
) {
    init {
        // Set once per binder. The handler reads the section and item from the tile at click time,
        // so each bind retargets it.
        tile.setOnClickListener { onTileClick(it) }
    }

    fun bind(tileItem: FeedItem) {
        // The derived section, which may be null, and the item are stored on the tile for the
        // click handler.
        val section = with(SectionItemUtils) { tileItem.sectionFromItem() }
        tile.suggestedSection = section
        tile.tileItem = tileItem
        AndroidUtils.setTextOrHide(tile.titleView, formatTitle(tileItem.title, section?.feedType))
        ImageLoader.newBuilder(tile.context).load(tileItem.availableImage).into(tile.imageView)

        val rawAuthor = tileItem.authorDisplayName
        // The byline shows only for magazine sections with an author; otherwise the subtitle view
        // is hidden.
        AndroidUtils.setTextOrHide(tile.primarySubTitleView, if (section?.isMagazine == true && rawAuthor != null) formatByline(tile.context, rawAuthor) else null)
        // The follower count is hidden when the item has no section or zero or fewer followers.
        AndroidUtils.setTextOrHide(tile.secondarySubTitleView, if (tileItem.section == null || tileItem.section.followers <= 0) null else formatFollowers(tile.context, tileItem.section.followers))
    }

    private fun onTileClick(view: View) {
        // Does nothing unless both a section and an item have been bound. The router also receives
        // the parent section's remoteId and the item id.
        tile.suggestedSection?.let { section ->
            tile.tileItem?.let { item ->
                LinkRouter.fromSection(section).startActivity(view.context, navFrom, parentSection?.remoteId, item.id)
            }
        }
    }

    private fun formatFollowers(context: Context, followers: Int): String = SectionTextHelper.formatFollowerCount(context, followers.toLong())

    private fun formatByline(context: Context, rawAuthor: String): String = context.getString(R.string.toc_magazine_byline, rawAuthor)

    // topic titles get the hash prefix
    private fun formatTitle(title: String?, feedType: String?): CharSequence? = if (feedType == "topic") title?.formatHashPrefix() else title
}
