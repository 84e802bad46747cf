package feed.cards

import feed.FeedContent
import app.feed.FeedItem2
import app.feed.FeedItem2.ItemSize
import feed.ImageItem
import app.feed.PlayableItem
import app.feed.Post
import feed.RecommendationGroup
import app.feed.SelreDexItem
import feed.SectionItem
import app.feed.StatusItem
import app.feed.Video
import feed.WrappedItem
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
        groupItem: RecommendationGroup<FeedItem>?,
        number: Int?,
        shouldSuppressMagazineSelreDexImage: Boolean
    ): ListItem? {
        val feedItem: FeedItem2<FeedItem> = if (validItem is WrappedItem<*>)
            validItem.unwrap() as FeedItem2<FeedItem>
        else
            validItem
        val isInGroup = groupItem != null
        val status = feedItem.status

        // Groups without items fall through to the generic handling below
        if (feedItem is RecommendationGroup<*> && feedItem.hasItems) {
            val topics = feedItem.items
                .filterIsInstance<SectionItem<*>>()
                .filterNot {
                    FlipboardManager.instance.currentUser.findSectionByRemoteId(it.sectionLink.remoteId)?.isFollowedAuthor == true
                }
                .map {
                    SectionItemCard(it as SectionItem<FeedItem>, false)
                }
            return if (topics.isNotEmpty()) {
                when (feedItem.kind) {
                    "recommendedTopics" -> {
                        RecommendedTopicsItem(feedItem, topics)
                    }
                    "recommendedMagazines" -> {
                        RecommendedMagazinesItem(feedItem, topics)
                    }
                    else -> {
                        null
                    }
                }
            } else null
        }

        return when (feedItem) {
            is SelreDexItem -> {
                if (section.isDynamicAggregate) {
                    TodayHeaderItem(feedItem)
                } else if (section.isBundleFeed.not() && nglFeedConfig == null) {
                    MagazineSelreDexItem(feedItem, shouldSuppressMagazineSelreDexImage)
                } else {
                    val isFollowed = section.isBundleFeed && !FlipboardManager.instance.currentUser.isAnonymous
                    if (parentSection == null)
                        SectionHeaderItem(feedItem, isFollowed, hideHeaderBrackets = nglFeedConfig?.hideHeaderBrackets ?: false)
                    else
                        SubsectionHeaderItem(feedItem, isFollowed)
                }
            }
            else -> {
                if (!isInGroup && status != null) {
                    StatusItemCard(status, feedItem, size = size, position = number, isInGroup = isInGroup)
                } else if (feedItem !is SectionItem<*>) {
                    if (feedItem is StatusItem) {
                        val style = feedItem.style ?: groupItem?.label
                        if (style == "intro") {
                            IntroItem(feedItem)
                        } else {
                            StatusItemCard(feedItem, null, size = size, position = number, isInGroup = isInGroup)
                        }
                    } else if (feedItem is ImageItem) {
                        ImagePackageItem(feedItem, size, isInGroup, width, height)
                    } else if (feedItem is Video) {
                        VideoPackageItem(feedItem, size, isInGroup)
                    } else if (feedItem is PlayableItem || feedItem is FeedContent || feedItem is Post) {
                        GenericPackageItem(feedItem, size, number, isInGroup, width, height)
                    } else {
                        logException(IllegalArgumentException("Couldn't create package item for item of type ${feedItem.javaClass}"))
                        null
                    }
                } else {
                    if (feedItem.isStoryboardSection && size != ItemSize.Small && size != ItemSize.Medium) {
                        SectionStoryboardPackage(feedItem, isInGroup)
                    } else {
                        SectionItemCard(feedItem, isInGroup)
                    }
                }
            }
        }
    }
}
