/*
 * Converts one content-API item into a Commentary, and converts any items it was referred by the
 * same way.
 */
package mapping

import com.flipboard.data.models.Commentary
import com.flipboard.networking.flap.response.Item
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink

/** Maps the commentary entries of the content API to the app's [Commentary] model. */
object CommentaryMapper {
    /**
     * Recursive through referredByItems, so nested referrals are converted too. A dateCreated of 0
     * or less becomes null. Section links that toValidSectionLink rejects are dropped. A null list
     * stays null rather than becoming empty.
     */
    fun toCommentary(item: Item): Commentary = Commentary(
        id = item.id,
        type = item.type,
        service = item.service,
        text = item.text,
        dateCreated = item.dateCreated.takeIf { it > 0 },
        authorDisplayName = item.authorDisplayName,
        authorUsername = item.authorUsername,
        authorDescription = item.authorDescription,
        authorImage = item.authorImage?.toValidImage(),
        numChildComments = item.commentCount,
        referredByItems = item.referredByItems?.map { toCommentary(it) },
        userId = item.userid,
        sectionLinks = item.sectionLinks?.mapNotNull { it.toValidSectionLink() },
        sourceURL = item.sourceURL,
        isHidden = item.hidden,
        canDelete = item.canDelete,
    )
}
