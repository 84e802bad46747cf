/*
 * Turns stored and feed data into model objects: a DatabaseHandler's "descriptor" blob is decoded
 * into a Magazine, FeedItems are copied field by field into Magazines (each with a built Author)
 * or FeedSectionLinks, and a Section becomes a FeedSectionLink. The object keeps no state of its
 * own, but feedItemToFeedSectionLink reads the current user's sections through the app singleton
 * to set the follow flag.
 */
package flipboard.model.utils

import flipboard.model.Author
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.service.FlipboardApp
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.DatabaseHandler
import serialization.BinaryDecoder

object ConversionHelper {
    @JvmStatic
    fun databaseHandlerToMagazine(handler: DatabaseHandler): Magazine? {
        val bytes = handler.getBlob("descriptor")
        // A missing blob gives null here and the decoder is never called.
        return bytes?.let { BinaryDecoder.decode(it, Magazine::class.java) }
    }

    @JvmStatic
    fun feedItemListToMagazineList(feedItemList: List<FeedItem>): List<Magazine> {
        return feedItemList.map { item ->
            Magazine().apply {
                title = item.title
                // Only the exact string "public" maps to a public magazine; null or any other
                // value becomes private.
                magazineVisibility =
                    if ("public" == item.magazineVisibility) MagazineVisibility.publicMagazine else MagazineVisibility.privateMagazine
                remoteid = item.remoteid
                author = feedItemToAuthor(item)
                feedType = item.feedType
                image = item.image
            }
        }
    }

    @JvmStatic
    private fun feedItemToAuthor(feedItem: FeedItem): Author {
        return Author().apply {
            authorUsername = feedItem.authorUsername
            authorDisplayName = feedItem.authorDisplayName
            authorImage = feedItem.authorImage
            userid = feedItem.userid
        }
    }

    @JvmStatic
    fun feedItemToFeedSectionLink(feedItem: FeedItem): FeedSectionLink = FeedSectionLink().apply {
        remoteid = feedItem.remoteid
        title = feedItem.title
        // The image is set only when both availableImage and its image are non-null; otherwise it
        // stays unset.
        image = feedItem.availableImage?.getImage()?.let { Image(null, null, it, null, null, null) }
        _private = feedItem._private
        // This lookup uses the remoteid assigned above, so that line must come first. With no
        // matching section, isFollowingAuthor keeps its default.
        FlipboardApp.getInstance().getUser().getSectionByRemoteId(remoteid)?.let { topic -> isFollowingAuthor = topic.isFollowedAuthor() }
        userID = feedItem.userid
        description = feedItem.description
        type = feedItem.feedType
        service = feedItem.service
    }

    @JvmStatic
    fun sectionToFeedSectionLink(section: Section, feedType: String?): FeedSectionLink = FeedSectionLink().apply {
        remoteid = section.remoteId
        title = section.title
        // Unlike the feed item path, an Image is always built here.
        image = Image(null, null, section.imageUrl, null, null, null)
        _private = section.isPrivate()
        isFollowingAuthor = section.isFollowedAuthor()
        userID = section.userId
        type = feedType
        service = section.service
    }
}
