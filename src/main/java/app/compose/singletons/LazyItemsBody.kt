package app.compose.singletons

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.mentions.MentionRow
import app.feed.Mention

/** The rows of the mention suggestions: one [MentionRow] an index; a tap picks the mention. */
class LazyItemsBody(
  private val items: List<Mention>,
  private val onClick: (Mention) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope, index: Int) {
    renderLazyItem(itemScope, index)
  }

  @Composable
  fun renderLazyItem(itemScope: LazyItemScope, index: Int) {
    val data = items[index]
    MentionRow(
      Modifier,
      data,
      onClick,
    )
  }

}
