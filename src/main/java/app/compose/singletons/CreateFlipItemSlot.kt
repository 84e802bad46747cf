package app.compose.singletons

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The list slot of an uploaded image: the image in an item row. */
class CreateFlipItemSlot(
  private val item: FlipItem,
  private val onClick: (() -> Unit)?,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope) = renderItem(itemScope)

  @Composable
  fun renderItem(itemScope: LazyItemScope) {
    ItemRow(
      item = { ImageErrorRow(item, onClick)(this) },
    )
  }
}
