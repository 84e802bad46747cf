/*
 * Draws the commentary at a given index as a likes row, passing the item's service badge URL and a
 * handler that sends section link clicks to the presenter.
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.flipboard.data.models.Commentary

// Renders one like of the likes sheet
internal class CommentaryItemsBuilder constructor(
    private val list: List<Commentary>,
    private val item: CommentItem,
    private val presenter: CommentaryPresenter
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within the list's bounds, or this lookup throws.
        val commentary: Commentary = list[index]
        LikesItem(
            commentary,
            item.serviceBadgeUrl,
            CommentaryLinkClickHandler(presenter)
        )
    }
}
