/*
 * Turns a feed item's author fields into a section link of type "author", or returns null when no
 * author section id can be built from them.
 */
package app.ads2

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.service.Section

object AuthorSectionLinkFactory {

    private fun buildAuthorSectionId(feedItem: FeedItem): String? {
        val authorUserName = feedItem.authorUsername
        val authorUserId = feedItem.userid
        val service = feedItem.service
        if (service != null) {
            // When a service is present, a username takes precedence over a user id. No service,
            // or neither value, yields null.
            return when {
                authorUserName != null -> Section.remoteIdForUsername(authorUserName, service)
                authorUserId != null -> Section.remoteIdForUserid(authorUserId, service)
                else -> null
            }
        }
        return null
    }

    fun createSectionLink(feedItem: FeedItem): ValidSectionLink? {
        // With no id there is no link, so the caller gets null and the other item fields are never
        // read.
        val reportedSectionId = buildAuthorSectionId(feedItem) ?: return null

        return ValidSectionLink(
            remoteId = reportedSectionId,
            type = "author",
            feedType = feedItem.feedType,
            title = feedItem.authorDisplayName,
            description = feedItem.description,
            image = feedItem.authorImage?.toValidImage(),
            service = feedItem.service,
            isPrivate = feedItem._private
        )
    }
}
