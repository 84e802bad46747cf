package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.flipboard.data.models.Commentary

// Renders one comment of the list, opening section links through the presenter
internal class CommentaryItemsLambda constructor(
    val list: List<Commentary>,
    val presenter: CommentaryPresenter,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val commentary: Commentary = list[index]
        FlipsItem(
            commentary,
            OpenSectionLinkHandler(presenter)
        )
    }
}
