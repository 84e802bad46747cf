/*
 * Handles a chosen mention by passing it, together with the view and commentary fixed at
 * construction, to CommentaryItemView.insertMention; invoke simply delegates to onMentionSelected.
 */
package flipboard.gui.section.item

import com.flipboard.data.models.Commentary
import app.feed.Mention

internal class MentionSelectedHandler(
    private val feedItemView: CommentaryItemView,
    private val commentary: Commentary
) : (Mention) -> Unit {
    fun onMentionSelected(selectedMention: Mention) {
        CommentaryItemView.insertMention(feedItemView, commentary, selectedMention)
    }

    override fun invoke(mention: Mention) {
        onMentionSelected(mention)
    }
}
