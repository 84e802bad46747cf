package app.compose.singletons

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import v.d0_2

class CreateFlipRowSlot(
  private val item: FlipItem,
  private val onClick: () -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {

  override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) = renderRowItem(
    itemScope,
    composer,
    changed
  )

  fun renderRowItem(itemScope: LazyItemScope, composer: Composer, changed: Int) {
    if (changed and 81 == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(
        2012529987,
        changed,
        -1,
        "com.flipboard.flip.Content.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:272)"
      )
    }
    ItemRow(
      rowContent = composableLambda(
        composer, -2072145457, true,
        CreateFlipRowContent(item, onClick)
      ),
      composer, 6
    )
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }

  class CreateFlipRowContent(
    private val item: FlipItem,
    private val onClick: () -> Unit,
  ) : (d0_2, Composer, Int) -> Unit {
    override fun invoke(rowScope: d0_2, composer: Composer, changed: Int) {
      if (changed and 81 == 16 && composer.skipping) {
        composer.skipToGroupEnd()
        return
      }
      if (isTraceInProgress()) {
        traceEventStart(
          -2072145457,
          changed,
          -1,
          "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:273)"
        )
      }

      showExistingArticle(item as FlipItem.FlipLinkItem, onClick, composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
