/*
 * No-argument action that opens the link returned by findMagazineSectionLink for this commentary,
 * through CommentaryItemView.openSectionLink. It does nothing when the commentary has no
 * sectionLinks or when no such link is found.
 */
package flipboard.gui.section.item

import com.flipboard.data.models.Commentary
import app.feed.findMagazineSectionLink

internal class OpenLastSectionLinkAction(
    private val commentary: Commentary,
    private val feedItemView: CommentaryItemView
) : () -> Unit {
    override fun invoke() {
        val sectionLinks = commentary.sectionLinks
        if (sectionLinks != null) {
            val findMagazineSectionLink = findMagazineSectionLink(sectionLinks)
            if (findMagazineSectionLink != null) {
                CommentaryItemView.openSectionLink(feedItemView, findMagazineSectionLink)
            }
        }
    }
}
