package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.flipboard.data.models.Commentary

// Header of the likes sheet showing how many likes there are
internal class LikesSheetCountItem constructor(val state: State<List<Commentary>>) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        LikesCountDisplay(
            state.value.size
        )
    }
}
