/*
 * Renders a reflipped link item as a lazy-list slot: invoking the slot builds an ItemRow whose row
 * content is a CreateFlipRowContent, which hands the item and optional click handler to
 * ExistingArticle.
 */
package app.compose.singletons

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The list slot of an article being reflipped: the article in an item row. */
class CreateFlipRowSlot(
  private val item: FlipItem,
  private val onClick: (() -> Unit)?,
) : @Composable (LazyItemScope) -> Unit {

  @Composable
  override fun invoke(itemScope: LazyItemScope) = renderRowItem(itemScope)

  @Composable
  fun renderRowItem(itemScope: LazyItemScope) {
    ItemRow(
      item = { CreateFlipRowContent(item, onClick)(this) },
    )
  }

  class CreateFlipRowContent(
    private val item: FlipItem,
    private val onClick: (() -> Unit)?,
  ) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
      // The cast throws ClassCastException unless the item is a FlipLinkItem.
      ExistingArticle(item as FlipItem.FlipLinkItem, onClick)
    }
  }
}
