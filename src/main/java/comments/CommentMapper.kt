/*
 * Converts feed items into the models the commentary screens use. buildRequest assembles a
 * CommentItem from an item, its section and the current user. It takes the displayed context from
 * the original item behind a status and the attribution from the flip attribution item. The other
 * two functions map a FeedItem or a flipboard.model.Commentary into the Commentary data model,
 * recursing through referring items.
 */
package comments

import android.content.Context
import com.flipboard.data.models.Commentary
import commentary.CommentContextItem
import commentary.CommentItem
import commentary.FlipAttribution
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads2.authorLabel
import app.util.nullIfBlank

object CommentMapper {

    fun buildRequest(
        context: Context,
        item: FeedItem,
        section: Section,
        isMagazineComment: Boolean,
        navFrom: String
    ): CommentItem? {
        // For a status the context shown is its originalItem when present, else the item itself;
        // for any other item it is the item.
        val original = if (item.isStatus) item.originalItem else null
        val originalItem = original ?: item
        // A status is its own attribution source, so a status wrapping an article shows context
        // from the article and attribution from the status.
        val flipAttributionItem = if (!item.isStatus) item.flipAttributionItem else item
        // Replying needs both the item's permission and a non-anonymous user.
        val canReply = item.canReply && !FlipboardManager.instance.currentUser.isAnonymous
        // A missing id, social activity id or service makes the whole request null, which
        // CommentLauncher treats as nothing to open.
        val id = item.id ?: return null
        val socialActivityId = item.socialActivityId ?: return null
        val service = item.service ?: return null
        val accountIcon = FlipboardManager.instance.getServiceIcon(item.service)
        val title = originalItem.strippedTitle?.nullIfBlank()
        val body = originalItem.getText()?.nullIfBlank()
        // Section links that toValidSectionLink maps to null are dropped rather than failing the
        // list.
        val contextHighlightedTerms = originalItem.sectionLinks?.mapNotNull {
            it.toValidSectionLink()
        }
        val contextDescription = originalItem.authorLabel(context)?.nullIfBlank()
        val contextImage = originalItem.availableImage?.getLargestAvailableUrl()
        val sectionIdToReportWhenFlagged = item.sectionIdToReportWhenFlagged
        val sectionRemoteId = section.remoteId
        val sectionTitle = section.title
        val itemSectionName = item.section?.remoteid
        // isFlipAttribution compares by identity, so it is true only when the attribution item is
        // the same object as the context item, such as a status with no originalItem.
        val commentContextItem = CommentContextItem(
            title = title,
            captionText = body,
            sectionLinks = contextHighlightedTerms,
            attribution = contextDescription,
            imageUrl = contextImage,
            isStatus = originalItem.isStatus,
            isFlipAttribution = flipAttributionItem === originalItem
        )
        // Attribution is null when there is no flip attribution item; a creation time of 0 or
        // below is sent as null, and isContextItem uses the same identity check as the context.
        val flipAttribution = flipAttributionItem?.let { attributionItem ->
            FlipAttribution(
                service = attributionItem.service,
                captionText = attributionItem.getText()?.nullIfBlank(),
                sectionLinks = attributionItem.sectionLinks?.mapNotNull { sectionLink ->
                    sectionLink.toValidSectionLink()
                },
                authorDisplayName = attributionItem.authorDisplayName,
                authorAvatarUrl = attributionItem.authorImage?.getLargestAvailableUrl(),
                targetMagazineTitle = attributionItem.magazineSectionLink?.title,
                dateCreated = attributionItem.dateCreated
                    .takeIf { it > 0 },
                contextItemIsStatus = originalItem.isStatus,
                isContextItem = attributionItem === originalItem
            )
        }
        return CommentItem(
            allowCommenting = canReply,
            itemId = id,
            socialId = socialActivityId,
            service = service,
            serviceBadgeUrl = accountIcon,
            contextItem = commentContextItem,
            flipAttribution = flipAttribution,
            sectionIdToReportWhenFlagged = sectionIdToReportWhenFlagged,
            sectionRemoteId = sectionRemoteId,
            sectionTitle = sectionTitle,
            isMagazine = isMagazineComment,
            itemSectionGatewayId = itemSectionName,
            navFrom = navFrom
        )
    }

    fun FeedItem.toCommentary(hidden: Boolean = false, showUrlAsText: Boolean = false): Commentary {
        // With showUrlAsText set, a status with blank text and at least one URL shows its first
        // URL; otherwise text passes through even if null or blank.
        val text = if (showUrlAsText && this.text.isNullOrBlank() && isStatus && !urls.isNullOrEmpty()) {
            urls.first()
        } else {
            this.text
        }
        // Referring items are converted with default arguments, so they are never marked hidden or
        // given the URL fallback, whatever flags this call received.
        return Commentary(
            id = id,
            type = getType(),
            service = service,
            text = text,
            dateCreated = dateCreated,
            authorDisplayName = authorDisplayName,
            authorUsername = authorUsername,
            authorImage = authorImage?.toValidImage(),
            referredByItems = referredByItems?.map { it.toCommentary() },
            userId = userid,
            sectionLinks = sectionLinks?.mapNotNull { it.toValidSectionLink() },
            sourceURL = sourceURL,
            isHidden = hidden,
        )
    }

    /**
     * Converts the app-side commentary model into the data model, also carrying authorDescription,
     * which toCommentary leaves unset, and recursing into referring items.
     */
    fun flipboard.model.Commentary.copyCommentary(): Commentary {
        return Commentary(
            id = id,
            type = type,
            service = service,
            text = text,
            dateCreated = dateCreated,
            authorDisplayName = authorDisplayName,
            authorUsername = authorUsername,
            authorDescription = authorDescription,
            authorImage = authorImage?.toValidImage(),
            referredByItems = referredByItems?.map { it!!.copyCommentary() },
            userId = userid,
            sectionLinks = sectionLinks?.mapNotNull { it!!.toValidSectionLink() },
            sourceURL = sourceURL,
            isHidden = hidden,
        )
    }

}
