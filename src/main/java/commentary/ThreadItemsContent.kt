/*
 * Draws the mention at a given index as a mention row with the default modifier and a submit
 * handler built on the presenter.
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.feed.Mention
import app.mentions.MentionRow

// Renders one entry of the list, handing clicks to the presenter
internal class ThreadItemsContent constructor(val list: List<Mention>, val presenter: CommentaryPresenter) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside the list throws.
        val mention: Mention = list[index]
        MentionRow(
            Modifier,
            mention,
            SubmitCommentHandler(presenter)
        )
    }
}
