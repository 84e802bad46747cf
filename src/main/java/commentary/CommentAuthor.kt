/*
 * Holds an author's name, mention and comment text, built from a Commentary or a FlipAttribution;
 * the private constructor allows only the two nested subclasses.
 */
package commentary

import app.feed.Mention
import app.feed.findAuthorSectionLink
import app.feed.toMention
import com.flipboard.data.models.Commentary

sealed class CommentAuthor private constructor(
    private val authorName: String?,
    val authorMention: Mention?,
    private val authorCommentText: String?) {

    val name: String? get() = authorName
    val text: String? get() = authorCommentText

    /**
     * A null commentary leaves mention and text null, while the name argument is still kept.
     */
    class CommentaryAuthor(val commentary: Commentary?, name: String?) :
        CommentAuthor(
            name,
            commentary?.toMention(),
            commentary?.text
        )

    /**
     * Mention is set only for one service value with a found author section link; otherwise it is
     * null.
     */
    class AttributionAuthor(private val attribution: FlipAttribution) :
        CommentAuthor(
            attribution.authorDisplayName,
            attribution.takeIf { it.service == "flipboard" }
                ?.sectionLinks
                ?.findAuthorSectionLink()
                ?.toMention(),
            attribution.captionText
        )

}
