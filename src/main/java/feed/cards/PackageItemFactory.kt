/*
 * Maps one feed item to the list entry that renders it inside a package, or to null. Activity
 * items are unwrapped first, non-empty groups become recommendation cards, and SelreDex items
 * become a header or cover chosen by the kind of section. Any other item becomes a status, intro,
 * image, video, post or section card by its type and size. The current user from FlipboardManager
 * decides which topics are dropped and the follow state.
 */
package feed.cards

import app.feed.AlbumItem
import app.feed.FeedItem2
import app.feed.FeedItem2.ItemSize
import app.feed.ImageItem
import app.feed.PlayableItem
import app.feed.Post
import app.feed.GroupItem
import app.feed.SelreDexItem
import app.feed.SectionItem
import app.feed.StatusItem
import app.feed.Video
import app.feed.ActivityItem
import flipboard.model.FeedItem
import flipboard.model.NglFeedConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads2.logException

object PackageItemFactory {
    fun createPackageItem(
        size: ItemSize,
        validItem: FeedItem2<FeedItem>,
        section: Section,
        parentSection: Section?,
        nglFeedConfig: NglFeedConfig?,
        width: Int,
        height: Int,
        groupItem: GroupItem<FeedItem>?,
        number: Int?,
        shouldSuppressMagazineSelreDexImage: Boolean
    ): ListItem? {
        // Activity items are replaced by the item they wrap, so every later check, the status
        // check included, sees the inner item.
        val feedItem: FeedItem2<FeedItem> = if (validItem is ActivityItem<*>)
            validItem.item as FeedItem2<FeedItem>
        else
            validItem
        val isInGroup = groupItem != null
        val status = feedItem.status

        // Groups without items fall through to the generic handling below
        if (feedItem is GroupItem<*> && feedItem.hasItems) {
            // Only section children are kept, minus those the current user already has as a
            // followed author; each one becomes a section card marked as not in a group.
            val topics = feedItem.items
                .filterIsInstance<SectionItem<*>>()
                .filterNot {
                    FlipboardManager.instance.currentUser.findSectionByRemoteId(it.sectionLink.remoteId)?.isFollowedAuthor == true
                }
                .map {
                    feed.cards.SectionItem(it as SectionItem<FeedItem>, false)
                }
            // A non-empty group never reaches the type checks below: it gives null when no topics
            // remain or when its group type is neither recommendation type.
            return if (topics.isNotEmpty()) {
                when (feedItem.groupType) {
                    "recommendedTopics" -> {
                        RecommendedTopicsItem(feedItem as GroupItem<FeedItem>, topics)
                    }
                    "recommendedMagazines" -> {
                        RecommendedMagazinesItem(feedItem as GroupItem<FeedItem>, topics)
                    }
                    else -> {
                        null
                    }
                }
            } else null
        }

        return when (feedItem) {
            is SelreDexItem -> {
                // A dynamic aggregate always gets an unfollowed header, before the bundle or
                // config checks are reached.
                if (section.isDynamicAggregate) {
                    HeaderPackageItem(feedItem, false)
                } else if (section.isBundleFeed.not() && nglFeedConfig == null) {
                    MagazineCoverItem(feedItem, shouldSuppressMagazineSelreDexImage)
                } else {
                    // Follow state is true only for a bundle feed with a signed-in user; a
                    // top-level section gets the cover header, and its brackets show unless the
                    // config hides them.
                    val isFollowed = section.isBundleFeed && !FlipboardManager.instance.currentUser.isAnonymous
                    if (parentSection == null)
                        CoverHeaderItem(feedItem, isFollowed, hideBrackets = nglFeedConfig?.hideHeaderBrackets ?: false)
                    else
                        HeaderPackageItem(feedItem, isFollowed)
                }
            }
            else -> {
                // An item outside a group that carries a status becomes a status card ahead of
                // every type check, section items included.
                if (!isInGroup && status != null) {
                    StatusItemCard(status, feedItem, size = size, number = number, isInGroup = isInGroup)
                } else if (feedItem !is SectionItem<*>) {
                    if (feedItem is StatusItem) {
                        // The item's own style wins, and the group label is used only when that
                        // style is null; only "intro" selects the intro card.
                        val style = feedItem.style ?: groupItem?.label
                        if (style == "intro") {
                            ItemIntroItem(feedItem)
                        } else {
                            StatusItemCard(feedItem, null, size = size, number = number, isInGroup = isInGroup)
                        }
                    } else if (feedItem is ImageItem) {
                        ImagePackageItem(feedItem, size, isInGroup, width, height)
                    } else if (feedItem is Video) {
                        VideoPackageItem(feedItem, size, isInGroup)
                    } else if (feedItem is PlayableItem || feedItem is AlbumItem || feedItem is Post) {
                        PostPackageItem(feedItem, size, number, isInGroup, width, height)
                    } else {
                        // Unsupported types are logged, not thrown, and the caller gets null.
                        logException(IllegalArgumentException("Couldn't create package item for item of type ${feedItem.javaClass}"))
                        null
                    }
                } else {
                    // Small and Medium sizes fall back to the plain section card, and any other
                    // size gets the storyboard layout.
                    if (feedItem.isStoryboardSection && size != ItemSize.Small && size != ItemSize.Medium) {
                        SectionStoryboardPackage(feedItem as SectionItem<FeedItem>, isInGroup)
                    } else {
                        feed.cards.SectionItem(feedItem as SectionItem<FeedItem>, isInGroup)
                    }
                }
            }
        }
    }
}
